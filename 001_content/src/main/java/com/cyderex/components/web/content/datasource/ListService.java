/*
 * Builds the bean for a paged, sortable list component. When the descriptor marks the list
 * checkable, it also exposes the list as a form field that holds the checked rows. The constructor
 * reads the sort and checkbox settings once. createResultBean then applies the sort criteria and
 * asks the shared scroller support for the current block and count. It fills the bean with rows as
 * maps, per-key arrays, scroller and sort properties, the current row and, for checkable lists,
 * row keys and preselected keys. execute and computeParameterValue read that bean later, and
 * getFieldValue turns checked composite keys back into per-attribute values.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.components.web.content.beans.ListBean;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.DynamicFormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ScrollerSupport;
import com.cyderex.rtx.datasource.SortSupport;
import com.cyderex.rtx.validation.CheckedObjectField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * List view component service needed to calculate the data bean and after the
 * components bean properties.
 */
public class ListService
    extends
    	ScrollerService
    implements
		DynamicFormAwareService {

    /**
     * Joins one row's key attribute values into a single composite key, so values 7 and A become
     * "7|A".
     */
    protected static final String OID_SEPARATOR = "|";
    /**
     * Appended to the service id to name the form bean property holding the checked composite
     * keys; a field or parameter name with this ending refers to checked values.
     */
    protected static final String CHECKED_SUFFIX = "Checked";

    /**
     * Query whose rows start out checked; it is null unless the list is checkable and the
     * descriptor has a PreselectionQuery.
     */
    private final Query preselQuery;
    private final SortSupport sortSupport = new SortSupport(this);
    private final boolean checkable;
    /**
     * Holds the single checked-object field when checkable, otherwise null; getFields and
     * getFieldById both cover the null case.
     */
    protected final List<FormField> fields;

    /**
     * @param id
     *            service id
     * @param rtx
     *            the RTX manager
     * @param descr
     *            the component descriptor
     * @throws RTXException
     */
    public ListService(String id, RTXManager rtx, Element descr)
            throws RTXException {
        super(id, rtx, descr);
        // Sets how many sort criteria are kept; a missing or non-numeric history attribute falls
        // back to 1.
        sortSupport.setSortAttributesNumber(NumberUtils.toInt(descr
                .valueOf("SortSupport/@history"), 1));
        // Each Sort element adds one sort attribute in document order; ignoreCase and dynamic
        // count only when their text is exactly "true".
        for (Iterator<?> iterator = descr.selectNodes("SortSupport/Sort")
                .iterator(); iterator.hasNext();) {
            Element sort = (Element) iterator.next();            
            String by = sort.attributeValue("by");
            Order order = Order.get(sort.attributeValue("order"));
            boolean ignoreCase = "true".equals(sort
                    .attributeValue("ignoreCase"));
			boolean dynamic = "true".equals(sort
					.attributeValue("dynamic"));
			sortSupport.addSortAttribute(by, order, ignoreCase, dynamic);
        }

        // Any value other than a literal "true" leaves the list non-checkable, which also makes
        // isFormBased return false.
        checkable = "true".equals(DescriptorHelper.getChildValue(descr,
                "Checkable", false, this));
        if (checkable) {
            fields = new ArrayList<FormField>();
            fields.add(new CheckedObjectField(this));
            Element pqDescr = DescriptorHelper.getChild(descr,
                    "PreselectionQuery", false, this);
            // The preselection query is built once here and reused on every request.
            preselQuery = pqDescr == null ? null : QueryBuilder.configure(
                    pqDescr).build();
        } else {
            preselQuery = null;
            fields = null;
        }
    }

	@Override
	protected ScrollerSupport createScrollerSupport() throws RTXException {
        // Rows come back from the scroller as maps keyed by result header; createResultBean and
        // getCompositeOid cast rows to Map on that basis, and any conversion failure is wrapped in
        // RTXException.
        return new ScrollerSupport(classModel, blockFactor, blockWindow, this) {
            @Override
            protected Object convertToBean(
                    List<? extends ResultHeader> headers, Object row)
                    throws RTXException {
                try {
                    return ResultAdapter.toMap(headers, row);
                } catch (Throwable t) {
                    throw new RTXException(
                            "Unable to convert result row to bean", t);
                }
            }

            @Override
            public boolean useFirstItemAsCurrent() {
                // Defers to the component helper on whether the first row counts as current when
                // no current row is set.
                return ListService.this.componentHelper.useFirstRowAsDefaultCurrent();
            }
        };
	}

    /**
     * Executes the component to calculate the component bean.
     * 
     * @param context
     *            the Navigation Context.
     * @return the component bean
     */
    @Override
    public Object execute(NavigationContext context) throws RTXException {
        // In form-bean refresh mode a non-checkable list has no form data to contribute, so
        // nothing is computed and null is returned.
        if (context.getBoolean("REFRESH_FORM_BEAN_MODE",
                				Scope.REQUEST)) {
        	if (!isFormBased()) {
	            return null;
        	}
        }
        Object componentBean = super.execute(context);

		// when no current item is set, compute it from the bean data
		if (componentBean instanceof ListBean
				&& ((ListBean) componentBean).getCurrentIndex() == -1) {
			Object[] data = (Object[]) ((ListBean) componentBean).getData();
			// getCurrentInfo yields the key as first and the index as second, while setCurrent
			// takes the index first, hence the swapped order.
			final ImmutablePair<ClassKey, Integer> currentInfo = 
					scrollerSupport.getCurrentInfo(data, context, this);
			((ListBean) componentBean).setCurrent(currentInfo.second,
					currentInfo.first);
		}

        return componentBean;
    }
    
	/**
	 * Answers an output parameter from the computed bean. "dataSize" is returned directly, as 0
	 * when the bean has none. A name without a bracket is read as a bean property, and a bracketed
	 * name as a property of the current row. Other names yield null while the list is empty or no
	 * row matches the current key.
	 */
	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {
		Object componentBean = getResultBean(context);
		if (componentBean == null) 
			return null;
				
		Integer dataSize = (Integer) ObjectUtils.defaultIfNull( 
				BeanHelper.getBeanProperty(componentBean, 
				"dataSize", this), NumberUtils.INTEGER_ZERO);

		if ("dataSize".equals(outputParamName)) {
			return dataSize;
		}
		
		if (dataSize.intValue() > 0) {
			int index = outputParamName.indexOf("[");
			if (index == -1)
				return BeanHelper.getBeanProperty(componentBean, 
							outputParamName, this);
			
			// Takes the text from three characters past the bracket as an attribute id and maps it
			// to that attribute's bean property name.
			String propName = outputParamName.substring(index + 3);
			AttributeModel attr = domainModel.getAttributeModel(propName);
			propName = attr.getPropertyName();
			
			Object[] data = (Object[]) BeanHelper.getBeanProperty(componentBean, 
					"data", this);				
			// The current key from the context is looked up among the bean's rows to pick the row
			// to read from.
			ClassKey currentKeys = scrollerSupport.getCurrentKey(context, this);
			final int currentIndex = scrollerSupport.getIndex(data,
					currentKeys);
			
			if (currentIndex != -1)
				return BeanHelper.getBeanProperty(data[currentIndex], 
							propName, this);
		}
		return null;
	}

	/**
     * Creates the result bean.
     * 
     * @param context the navigation context.
     * @return the component bean.
     */
    @Override
	public ListBean createResultBean(NavigationContext context)
            throws RTXException {

        // Steps run in a fixed order: empty-policy check, sort update, block query, bean filling,
        // context update, current row, then checkbox state. The session is opened only after the
        // empty-policy check and is closed on every path.
        ListBean bean = new ListBean();
        DataSourceSession dataSourceSession = null;
        try {
			QueryContext queryContext = createQueryContext(context);
			
			// When the empty policy applies, no session is opened and the bean carries only a data
			// size of 0.
			if (Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
				bean.setDataSize(0);
				return bean;
			}
			
            // The request's new sort criteria must be applied before the sorted query is built
            // from them.
            sortSupport.computeNewSortCriteria(context);

            Query dataQuery = sortSupport.computeSortQuery(getQuery(context),
                    context);
            // The row count comes from a count query derived from the same sorted data query.
            Query countQuery = CountQuery.of(dataQuery, domainModel);

			dataSourceSession = getDataSource().openSession();
			// Returns the rows of the requested block together with scroller info and the key
			// values of those rows.
			ScrollerSupport.ScrollerData scrollerData = scrollerSupport.computeBlockData(
					dataQuery, countQuery, context, dataSourceSession);

    		//set table properties
    		bean.put("scroller", scrollerData.getScrollerInfo());
    		bean.put("data", scrollerData.getData());
    		bean.put("dataSize", scrollerData.getData().length);
            ClassKey blockKeys = scrollerData.getBlockKeys();
            // Each key attribute gets a parallel array named "<attributeId>Array", for example
            // "idArray" for a key attribute id.
            for (AttributeModel keyAttribute : blockKeys.getKeyAttributes()) {
            	bean.put(keyAttribute.getId() + "Array", blockKeys.getValues(keyAttribute));
            }

            scrollerSupport.updateContext(scrollerData, context);

            sortSupport.updateSortProperties(bean, context);	
            
            // The current row is computed only after the data is in the bean, because it is looked
            // up among those rows.
            final ImmutablePair<ClassKey, Integer> currentInfo = 
    				scrollerSupport.getCurrentInfo((Object[])bean.getData(),
    						context, this);
    		bean.setCurrent(currentInfo.second, currentInfo.first);		
								            
            // Checkbox state is computed only when the block has rows; key holds one composite key
            // per row, in row order, parallel to data.
            if (checkable && scrollerData.getData().length > 0) {
            	String[] preCheck = computePreselection(queryContext,
            			dataSourceSession);
                List<String> key = new ArrayList<String>(scrollerData
                        .getData().length);
                for (Object row : scrollerData.getData()) {
                    key.add(getCompositeOid((Map<Object, Object>) row));
                }
                bean.setChecked(preCheck);
                bean.setKey(key.toArray(new String[0]));

				// The page form bean's "<id>Checked" property is overwritten with the preselection
				// only when the request asks to refresh this component's checked objects;
				// otherwise the form bean keeps its current checked values.
				Object formBean = context.get(
						"com.cyderex.rtx.PAGE_FORM_BEAN",
						Scope.REQUEST);
				if (formBean != null
                		&& refreshCheckedObjects(context)) {
                    BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX,
                            preCheck, this);
                }
            }

            logKeys("", scrollerData.getData(), classModel, context);
            return bean;
        } catch (Throwable t) {
            // Any failure, including runtime errors, is logged and rethrown wrapped in
            // RTXException; the finally block still closes the session.
            logError("Could not execute list view component service", t);
            throw new RTXException(
                    "Could not execute list view component service", t);
        } finally {
            closeSession(dataSourceSession);
        }
    }

	/**
	 * Compute information corresponding to item currently selected/checked
	 * 
	 * @param queryContext
	 * @param dataSourceSession
	 * @return the composite oids of the preselected items, or null if there
	 *         is no preselection query
	 * @throws RTXException
	 */
	protected String[] computePreselection(QueryContext queryContext,
			DataSourceSession dataSourceSession) throws RTXException {
		if (preselQuery == null) {
			return null;
		}
		try {
			// When the empty policy applies, the result is an empty array rather than null.
			List<String> preCheckList = new ArrayList<String>();
			if (!Queries.isEmptyPolicyApplicable(preselQuery, queryContext,
					domainModel)) {
				final ResultIterator<Object> resultIterator = dataSourceSession.iterate(
						preselQuery, queryContext);
				while (resultIterator.hasNext()) {
					// Each preselected row is turned into a map so its key attributes give the
					// same composite key format as the list rows.
					preCheckList.add(getCompositeOid(ResultAdapter.
                            toMap(resultIterator.getHeaders(), 
                                    resultIterator.next())));
				}
			}
			return preCheckList.toArray(new String[0]);
		} catch (Throwable t) {
			throw new RTXException("Unable to compute preselection data", 
					t);
		}
	}

    /**
     * True when the request carries refresh-form-all for this component, or a refresh-form naming an
     * input of the preselection query.
     */
    private boolean refreshCheckedObjects(NavigationContext context) {
		ScopedContext requestContext = context.getRequestContext();
        if (requestContext.get(getId()
				+ ".refresh-form-all") != null) {
            return true;
        }
        if (preselQuery != null) {
            Set<?> renewedInputs = (Set<?>) requestContext.get(
					getId() + ".refresh-form");
            if (renewedInputs != null) {
                for (String param : Queries.getAllParameters(preselQuery, 
                		domainModel)) {
                    if (renewedInputs.contains(param)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps a field name, with or without the Checked suffix, to one key attribute and returns that
     * attribute's value from each checked composite key. For key ids [id, code] and checked keys
     * "7|A" and "8|B", "codeChecked" gives index 1 and the result ["A", "B"]. Names that are not
     * key attribute ids give null.
     */
    public Object getFieldValue(FormBean formBean, String fieldName,
            NavigationContext context) throws RTXException {
        boolean getChecked = fieldName.endsWith(CHECKED_SUFFIX);
        String attrId = getChecked ? StringUtils.removeEnd(fieldName,
                CHECKED_SUFFIX) : fieldName;
        int index = classModel.getKeyAttributeIds().indexOf(attrId);
        if (index != -1) {
            String[] checkedObjs = BeanHelper.asStringArray(BeanHelper
                    .getBeanProperty(formBean, getId() + CHECKED_SUFFIX, this));
            String[] result = new String[checkedObjs.length];
            for (int i = 0; i < checkedObjs.length; i++) {
                // Positions in the split key match positions in the key attribute list, because
                // getCompositeOid joins values in that order.
                result[i] = splitCompositeOid(checkedObjs[i])[index];
            }
            return result;
        }
        return null;
    }

    public void localizeFields(FormBean formBean, Locale locale,
			NavigationContext context) throws RTXException {
		// nothing to do
	}

	public boolean isFormBased() {
		return checkable;
	}

	/**
	 * Any name ending in Checked counts as form-based, whatever prefix it has.
	 */
	public boolean isFormBasedParameter(String parameterName) {
		if (parameterName != null && parameterName.endsWith(CHECKED_SUFFIX))
			return true;
		return false;
	}
    
	/**
	 * Reads values by attribute id in key attribute order and joins them with the separator;
	 * StringUtils.join writes a null value as empty text.
	 */
	private String getCompositeOid(Map<Object, Object> row) {
        List<Object> keyValues = new ArrayList<Object>();
        for (AttributeModel keyAttribute : classModel.getKeyAttributes()) {
            keyValues.add(row.get(keyAttribute.getId()));
        }
        return StringUtils.join(keyValues, OID_SEPARATOR);
    }

    private String[] splitCompositeOid(String compositeOid) {
        return StringUtils.split(compositeOid, OID_SEPARATOR);
    }

	/**
	 * Returns a read-only view of the fields, or the shared empty list when the list is not
	 * checkable.
	 */
	public List<FormField> getFields() {
		return fields != null 
				? ListUtils.unmodifiableList(fields)
				: ListUtils.EMPTY_LIST;
	}

	/**
	 * Returns the single checked-object field whatever id is given, or null when the list is not
	 * checkable.
	 */
	public FormField getFieldById(String fieldId) {
		return fields != null && !fields.isEmpty() 
				? fields.get(0)
				: null;
	}
}
