/*
 * Checks that a property's text value is, or is not, in an allowed set. The set is a fixed list
 * from the descriptor, a list read from the request, or the rows returned by a configured query
 * against a domain class. The constructor reads Predicate, IgnoreCase and Values/Value, and builds
 * the Query when DomainClassId is set. validate takes the query path when that query exists and
 * the list path otherwise; each path returns a boolean that validate turns into an error with
 * SKIP, or into CONTINUE. The navigation context that validate resolves feeds both the
 * request-scope list lookup and the query parameters.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.DataSourceWork;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingAttribute;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ContextAwarePersisterHandler;
import com.cyderex.rtx.datasource.NavigationQueryContext;
import com.cyderex.rtx.validation.PropertyValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CollectionValidationRuleService extends
		PropertyValidationRuleService<ValidatingProperty> {

	/**
	 * Allowed values from the descriptor, fixed after construction; when this set is empty, the
	 * list is read from the request on each call instead.
	 */
	private final Set<String> values;

	private final boolean ignoreCase;

	/**
	 * Expected to be "in" or "notIn"; any other value, including none, makes both isValidValue
	 * methods return false, so every non-blank value is reported.
	 */
	private final String predicate;
	
	private final String domainClassId;

	/**
	 * Non-null only when DomainClassId is non-empty, and then it switches validate to the query
	 * path.
	 */
	private Query query;

	public CollectionValidationRuleService(String id, RTXManager rtx, Element descr)
		throws RTXException {
		super(id, rtx, descr);
		this.predicate = DescriptorHelper.getChildValue(descr, "Predicate",
				false, this);
		this.ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr,
				"IgnoreCase", false, this));

		// With IgnoreCase the set orders case-insensitively, so contains("ABC") finds a configured
		// "abc", and values that differ only in case collapse to one entry.
		TreeSet<String> configuredValues = ignoreCase ? new TreeSet<String>(
				String.CASE_INSENSITIVE_ORDER) : new TreeSet<String>();
		for (Iterator<?> i = descr.selectNodes("Values/Value").iterator(); i
				.hasNext();) {
			Element valueElem = (Element) i.next();
			configuredValues.add(valueElem.getText());
		}
		this.values = Collections.unmodifiableSet(configuredValues);
		
		this.query = null;
		this.domainClassId = DescriptorHelper.getChildValue(descr,
				"DomainClassId", false, this);		
		if (!StringUtils.isEmpty(domainClassId)) {
			// The Query child is looked up as optional, but it is built whenever a domain class id
			// is present.
			this.query = QueryBuilder.configure(
					DescriptorHelper.getChild(descr, "Query", false, this)).build();		
		}

	}

	public NextValidationPolicy validate(ValidatingProperty property) throws ValidationException {
		try {
			if (getLog().isTraceEnabled())
				logTrace("Validation Predicate: " + predicate
						+ (this.ignoreCase ? " ignore case" : ""));

			String value = BeanHelper.asString(property.getValue());
			// Blank values pass here; requiring a value is left to other rules.
			if (StringUtils.isBlank(value))
				return NextValidationPolicy.CONTINUE;
			NavigationContext context = getNavigationContext(property);
			
			boolean validationOk = true;
			if (this.query != null) {
				NavigationQueryContext queryNavigationContext = new NavigationQueryContext(context);
				// The tested value is handed to the query under the name "<id>ACond".
				queryNavigationContext.set(getId()+"ACond", value);
				// For attributes of a validating class, each key attribute of the instance under
				// validation is also passed, as "<id>KCond.<attributeId>", so the query can refer
				// to that record.
				if (property instanceof ValidatingAttribute) {
					ClassKey classKey = ((ValidatingAttribute) property).getValidatingClass().getClassKey();
					for (AttributeModel keyAttribute : classKey.getKeyAttributes()) {
						queryNavigationContext.set(getId()+"KCond."+keyAttribute.getId(), classKey.get(keyAttribute));
					}
				}
				// The class model is looked up again on every call from the manager's domain
				// model.
				ClassModel classModel = getManager().getModelService().getDomainModel().getClassModel(this.domainClassId);
				validationOk = isValidValue(this.query, queryNavigationContext, classModel, property);
			} else {
				validationOk = isValidValue(value, context);				
			}
			
			if (!validationOk) {
				// Without a custom message the key is "<typeName>.<predicate>", with ".query"
				// appended on the query path; a custom key is used unchanged.
				String bundleKey = hasCustomErrorMessage() ? getBundleKey() : 
					getTypeName() + "." + predicate;
				if (this.query != null) {					
					property.addError(bundleKey + (hasCustomErrorMessage() ? "" : ".query"));
				} else {
					// The "values" argument lists the configured values, or the request-scope
					// array when none are configured, joined with ", ".
					property.addError(bundleKey).arg(
							"values", StringUtils.join(this.values.isEmpty() ? Arrays.asList(context.getStringArray(
									getId() + ".values", Scope.REQUEST)) : this.values, ", "));
				}
				
				return NextValidationPolicy.SKIP;
			}
			return NextValidationPolicy.CONTINUE;

		} catch (Throwable e) {
			// Every failure, including a ValidationException raised inside the block, is wrapped
			// in a new ValidationException.
			throw new ValidationException(
					"An error occurred executing collection validation-rule", e);
		}
	}

	private boolean isValidValue(String value, NavigationContext context) {
		Set<String> allowedValues = this.values;
		// With no configured values, the list is taken from the request-scope array "<id>.values",
		// looked up ignoring case when IgnoreCase is set, as the configured values are.
		if (allowedValues.isEmpty()) {			
			allowedValues = ignoreCase ? new TreeSet<String>(String.CASE_INSENSITIVE_ORDER) : new HashSet<String>();
			allowedValues.addAll(Arrays.asList(context.getStringArray(getId()
					+ ".values", Scope.REQUEST)));
		}
		if (getLog().isTraceEnabled())
			logTrace("Validation Values: " + ArrayUtils.toString(allowedValues));

		// Example: with predicate "in" and allowed values {"A","B"}, "B" returns true and "C"
		// returns false; "notIn" reverses both results.
		if ((IN.equals(predicate) && allowedValues
				.contains(value))
				|| (NOT_IN.equals(predicate) && !allowedValues
						.contains(value))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the query in a DataSourceWork on the class's data source, using the transaction handler
	 * of the validating class when there is one; only whether rows come back matters.
	 */
	private boolean isValidValue(final Query query, final QueryContext queryContext, final ClassModel classModel, final ValidatingProperty property) throws DataException {
		final DataSource dataSource = DataSourceRegistry.getDataSource(classModel
				.getDataSourceModel());
		Boolean result = new DataSourceWork<Boolean>(dataSource,
				getTransactionHandler(property)) {
			protected Boolean doWork(DataSourceSession persister)
					throws DataException {
				try {
					List<?> rows = persister.list(query, queryContext);
					// "in" passes when the query returns at least one row, and "notIn" passes when
					// it returns none; the row contents are never inspected.
					if ((IN.equals(predicate) && !rows
							.isEmpty())
							|| (NOT_IN.equals(predicate) && rows
									.isEmpty())) {
						return Boolean.TRUE;
					}
					return Boolean.FALSE;
				} catch (Throwable t) {
					// Wrapping keeps doWork within its declared DataException.
					throw new DataException(
							"Unable to execute the collection validation query", t);
				}
			}
		}.execute();
		return result.booleanValue();
	}

	/**
	 * Returns null for properties that are not attributes of a validating class.
	 */
	private final TransactionHandler getTransactionHandler(final ValidatingProperty property) {
		if (property instanceof ValidatingAttribute) {
			return ((ValidatingAttribute) property).getValidatingClass().getTransactionHandler();
		}
		return null;			
	}
	
	/**
	 * Fields use their form's context, and attributes use the context of a context-aware persister
	 * handler; every other case gets a new empty context from the manager.
	 */
	private final NavigationContext getNavigationContext(final ValidatingProperty property) throws Exception {
		if (property instanceof ValidatingField) {
			return ((ValidatingField) property).getForm().getNavigationContext();
		} else if (property instanceof ValidatingAttribute) {
			PersisterHandler persHandler = ((ValidatingAttribute) property).getValidatingClass().getPersisterHandler();
			if (persHandler instanceof ContextAwarePersisterHandler) {				
				return ((ContextAwarePersisterHandler) persHandler).getNavigationContext();
			}			
		}
		return DefaultNavigationContext.provideNewEmpty(getManager());			
	}
	
	
	private static final String IN = "in";

	private static final String NOT_IN = "notIn";

}
