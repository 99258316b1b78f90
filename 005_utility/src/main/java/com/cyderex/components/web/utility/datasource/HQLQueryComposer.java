/*
 * Builds an HQL query from the query settings a service leaves in request scope: display
 * attributes, conditions, sorting, grouping and aggregation. The constructor reads these parallel
 * arrays and, when at least one display attribute is given, derives the output names and labels
 * and then composes the query. Composing first gives an alias to every role chain used by display
 * and sort attributes, then emits SELECT, FROM with left joins, WHERE, GROUP BY and ORDER BY in
 * that order. Conditions on chains without an alias become subqueries on the root class's key.
 * setParametersValues binds the condition values to the cond placeholders, updateBLOBData resolves
 * blob references in result rows, and some problems are gathered as message keys while invalid
 * operators, sort criteria and keyless classes throw RTXException.
 */
package com.cyderex.components.web.utility.datasource;

import com.cyderex.components.web.utility.datasource.HQLQueryComposerHelper.HQLCondition;
import com.cyderex.components.web.utility.datasource.HQLQueryComposerHelper.HQLFunction;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;

public class HQLQueryComposer {
	private static final Log LOG = LogFactory.getLog(HQLQueryComposer.class);

	/**
	 * Aliases are this prefix plus a running counter, so the first role chain seen becomes AL1,
	 * the next AL2, and so on.
	 */
	private static final String ALIAS_PREFIX = "AL";
	/**
	 * Condition i is written as the placeholder cond plus i by the WHERE clause and bound under
	 * the same name by setParametersValues, so both rely on this one constant.
	 */
	private static final String CONDITION_PREFIX = "cond";
	/**
	 * A derived attribute is reached by joining its property name plus this suffix and then
	 * reading that joined entity's value field.
	 */
	private static final String DER_ATTR_FIELD_SUFFIX = "Bean";
	/**
	 * Separates the fields of a composite key, so a two-field key becomes concat(a, '_$$_', b) on
	 * both sides of the subquery comparison.
	 */
	private static final String CONCAT_SEPARATOR = "_$$_";
	/**
	 * Splits one condition value into several for predicates that accept a list, so a|b gives two
	 * values.
	 */
	private static final String VALUE_SEPARATOR = "|";

	/**
	 * Message keys collected in errorKeys instead of being thrown, so a caller can report them
	 * after construction.
	 */
	private interface ErrorKeys {
		String NO_DISPLAY_ATTRIBUTES_KEY = "Query.noDiplayAtrributes";
		String EXTERNAL_ATTRIBUTE_ERROR_KEY = "Query.wrongExtAttributeCondition";
		String WRONG_GROUPING = "Query.wrongGrouping";
	}

	private NavigationContext context;
	private DomainModel domainModel;
	private Service service;

	/**
	 * Attribute ids read from request scope prefixed by $SERVICE.
	 */
	private String[] displayAttributes;
	/**
	 * Aggregation operations ids read from request scope prefixed by $SERVICE.
	 */
	private String[] agrOps;
	/**
	 * Condition attribute ids read from request scope prefixed by $SERVICE.
	 */
	private String[] condAttributes;
	/**
	 * Condition predicate ids read from request scope prefixed by $SERVICE.
	 */
	private String[] condPredicates;
	/**
	 * Sort attribute ids read from request scope prefixed by $SERVICE.
	 */
	private String[] sortAttributes;
	/**
	 * Sort criteria ids read from request scope prefixed by $SERVICE. If only
	 * one is defined then it applies to all sort attributes. So if it is
	 * length==1 then, it applies to each sort attribute.
	 */
	private String[] sortCriteria;
	/**
	 * Group by attributes prefixed by $SERVICE.
	 */
	private String[] groupBy;

	/**
	 * Stays null when no display attribute is given, because the constructor returns before
	 * composing.
	 */
	private String queryText;

	/**
	 * Output names parallel to displayAttributes and made unique by suffixing; outputLabels and
	 * outputAttributeIds follow the same order.
	 */
	private List<String> outputNames;
	private List<String> outputLabels;
	/**
	 * Output names whose attribute is a blob; updateBLOBData turns the row values under these
	 * names into blob objects.
	 */
	private Set<String> blobFields;
	private List<String> outputAttributeIds;

	/**
	 * Maps a role chain (every dot segment of an attribute id but the last) to its alias; a
	 * derived attribute is keyed by its full id so it gets its own join alias.
	 */
	private Map<String, String> aliases;
	/**
	 * One counter behind both kinds of alias, so no two keys ever share an alias.
	 */
	private int aliasIndex;
	/**
	 * Holds bare attribute ids (the last segment), not full paths, so a derived attribute reached
	 * through two chains is one entry.
	 */
	private Set<String> derivedAttributes;
	/**
	 * Filled during construction and composing; a non-empty list means a problem was found while
	 * building the query.
	 */
	private List<String> errorKeys;

	public HQLQueryComposer(Service service, NavigationContext context)
			throws RTXException {
		super();
		this.service = service;
		this.context = context;
		domainModel = service.getManager().getModelService().getDomainModel();

		errorKeys = new ArrayList<String>();
		ScopedContext requestContext = context.getRequestContext();

		// Every request key is this service's id and a dot, so several services on one request
		// keep separate settings.
		final String prefix = service.getId() + ".";
		this.displayAttributes = BeanHelper.asStringArray(requestContext
				.get(prefix + "displayAttrIds"));
		// Sorting falls back to the display attributes when no sort ids are sent; ORDER BY still
		// stays empty unless sort criteria are given.
		if (requestContext.get(prefix + "sortAttrIds") != null)
			this.sortAttributes = BeanHelper.asStringArray(requestContext
					.get(prefix + "sortAttrIds"));
		else
			this.sortAttributes = displayAttributes;
		this.condAttributes = BeanHelper.asStringArray(requestContext
				.get(prefix + "condAttrIds"));
		this.condPredicates = BeanHelper.asStringArray(requestContext
				.get(prefix + "condAttrPredicates"));
		this.sortCriteria = BeanHelper.asStringArray(requestContext.get(prefix
				+ "sortCriteria"));
		this.groupBy = BeanHelper.asStringArray(requestContext.get(prefix
				+ "groupBy"));
		this.agrOps = BeanHelper.asStringArray(requestContext.get(prefix
				+ "agrOps"));

		// Without display attributes neither outputs nor query are computed, leaving those fields
		// null and only the error key set.
		if (!canComposeQuery()) {
			return;
		}
		computeOutputs();
		// computeQuery builds the alias map before any clause, since every clause looks its fields
		// up there.
		computeQuery();
	}

	private boolean canComposeQuery() {
		if (ArrayUtils.isEmpty(displayAttributes)) {
			errorKeys.add(ErrorKeys.NO_DISPLAY_ATTRIBUTES_KEY);
			return false;
		}
		return true;
	}

	private void computeOutputs() {
		outputNames = new ArrayList<String>();
		outputLabels = new ArrayList<String>();
		blobFields = new HashSet<String>();
		outputAttributeIds = new ArrayList<String>();
		for (int i = 0; i < displayAttributes.length; i++) {
			// Only the last dot segment names the attribute; the role chain before it does not
			// affect the output name.
			String attrId = StringUtils.substringAfterLast(displayAttributes[i],
					".");
			AttributeModel attribute = domainModel.getAttributeModel(attrId);
			String outName = attribute.getPropertyName();
			// Repeated property names get a numeric suffix from 2 upward: three display attributes
			// whose property is code give code, code_2 and code_3.
			int index = 2;
			String name = outName;
			while (outputNames.contains(name)) {
				name = outName + "_" + index;
				index++;
			}
			outputNames.add(name);
			outputLabels.add(attribute.getName());
			outputAttributeIds.add(attrId);
			if (Type.BLOB == attribute.getType())
				blobFields.add(name);
		}

		// computing labels overriding
		String[] labels = context.getStringArray(
				service.getId() + ".displayAttrLabels", Scope.REQUEST);
		// Labels override by position, and a blank entry keeps the attribute's own name.
		if (!ArrayUtils.isEmpty(labels)) {
			for (int i = 0; i < labels.length; i++) {
				if (!StringUtils.isBlank(labels[i])) {
					// Removing and re-adding at the same index replaces the label without shifting
					// the others.
					outputLabels.remove(i);
					outputLabels.add(i, labels[i]);
				}
			}
		}
	}

	/**
	 * Turns a free-text label into a camel-case identifier: every character that is not an ASCII
	 * letter or digit separates words, and each word is capitalised before joining. order date
	 * gives OrderDate and then orderDate; URL path gives URLPath, kept because its second letter
	 * is upper case; 2nd value gives _2ndValue because a digit cannot start an identifier.
	 */
	public final static String toValidFieldName(String label) {
		// Deleting letters and digits leaves exactly the set of separator characters found in the
		// label.
		String sep = CharSetUtils.delete(label, "a-zA-Z0-9");
		String[] words = StringUtils.split(label, sep);
		String[] capWords = new String[words.length];
		for (int i = 0; i < words.length; i++)
			capWords[i] = StringUtils.capitalize(words[i]);

		String name = StringUtils.join(capWords);

		if (name.length() > 0 && !Character.isJavaIdentifierStart(name.charAt(0)))
			name = "_" + name;

		if (name.length() > 1 && Character.isUpperCase(name.charAt(1))) {
			return name;
		}
		return StringUtils.uncapitalize(name);
	}

	private void computeQuery() throws RTXException {
		derivedAttributes = new HashSet<String>();
		aliases = new HashMap<String, String>();

		// The LinkedHashSet drops sort ids that repeat display ids while keeping first-seen order,
		// which fixes the alias numbering.
		Set<String> tempAtts = new LinkedHashSet<String>();
		tempAtts.addAll(Arrays.asList(displayAttributes));
		tempAtts.addAll(Arrays.asList(sortAttributes));

		//defines the aliases with attribute role chain as a key
		for (String attrId : tempAtts) {
			// For C.r1.r2.x the keys C, C.r1 and C.r1.r2 each get an alias once, so chains sharing
			// a prefix share its joins.
			String[] chain = StringUtils
					.split(StringUtils.substringBeforeLast(attrId, "."), ".");
			List<String> chainPart = new ArrayList<String>();
			for (int j = 0; j < chain.length; j++) {
				chainPart.add(chain[j]);
				String key = StringUtils.join(chainPart, ".");
				if (!aliases.containsKey(key)){
					aliasIndex++;
					aliases.put(key, ALIAS_PREFIX + aliasIndex);
				}
			}
			String targetAttr = StringUtils.substringAfterLast(attrId, ".");
			// A derived attribute also gets an alias keyed by its full id, since it is joined as
			// its own entity.
			if (domainModel.getAttributeModel(targetAttr).isDerived()) {
				derivedAttributes.add(targetAttr);
				aliasIndex++;
				aliases.put(attrId, ALIAS_PREFIX + aliasIndex);
			}
		}

		// Condition attributes only mark derived ids here and add no aliases; a condition whose
		// chain has no alias becomes a subquery later.
		for (int i = 0; i < condAttributes.length; i++) {
			String targetAttr = StringUtils.substringAfterLast(
					condAttributes[i], ".");
			if (domainModel.getAttributeModel(targetAttr).isDerived()) {
				derivedAttributes.add(targetAttr);
			}
		}

		StringBuffer query = new StringBuffer();
		query.append(computeSelectClause());
		// These keys, including the full ids of derived attributes, are the entries the FROM
		// clause turns into roots and joins.
		List<String> roleChains = new ArrayList<String>(new HashSet<String>(
				aliases.keySet()));
		query.append(computeFromClause(roleChains));
		query.append(computeWhereClause());
		query.append(computeGroupByClause());
		query.append(computeOrderByClause());

		queryText = query.toString();
		try {
			// Formatting only changes layout; if it fails the unformatted text is kept.
			queryText = new BasicFormatterImpl().format(queryText);
		} catch (Throwable e) {
			// avoid logging the format issues.
		}
		logDebug("Composed Query: " + queryText); 
	}

	private String computeSelectClause() throws RTXException {
		List<String> selectAttributes = new ArrayList<String>();
		for (int i = 0; i < displayAttributes.length; i++) {
			String attrId = displayAttributes[i];
			String rolesChain = StringUtils.substringBeforeLast(attrId, ".");
			attrId = StringUtils.substringAfterLast(attrId, ".");
			AttributeModel attribute = domainModel.getAttributeModel(attrId);
			String field = "";
			// Derived values are read from their own join alias's value field; other attributes
			// from the alias of their role chain.
			if (attribute.isDerived()) {
				field = aliases.get(displayAttributes[i]) + ".value";
			} else {
				String fieldName = attribute.getPropertyName();
				field = aliases.get(rolesChain) + "." + fieldName;
				if (Type.BLOB == attribute.getType()) {
					// A blob column selects the property name plus Ref, the stored reference that
					// updateBLOBData later resolves.
					field += "Ref";
				}
			}

			// agrOps is read at the display index, so when present it needs an entry for each
			// display attribute; otherwise null is handed to the helper.
			String agrOp = !ArrayUtils.isEmpty(agrOps) ? agrOps[i] : null;
			HQLFunction function = HQLQueryComposerHelper.getHQLFunction(agrOp);
			selectAttributes.add(function
					.decorateField(field));
		}

		// Grouping is all or nothing: each display attribute must be aggregated or grouped, or
		// none may be. With display a, b and agrOps sum and blank, a sets trueFound and b sets
		// falseFound, so WRONG_GROUPING is recorded once and the loop stops; the SELECT text is
		// still returned.
		boolean trueFound = false;
		boolean falseFound = false;
		for (int i = 0; i < displayAttributes.length; i++) {
			String agrOp = !ArrayUtils.isEmpty(agrOps) ? agrOps[i] : null;
			String gb = !ArrayUtils.isEmpty(groupBy) ? groupBy[i] : null;

			boolean aggrDefined = !StringUtils.isBlank(agrOp);
			// Any non-blank groupBy value other than false counts as grouped here, while
			// computeGroupByClause groups only on the exact value true.
			boolean groupByDefined = !StringUtils.isBlank(gb)
					&& !"false".equals(gb);

			if (aggrDefined || groupByDefined) {
				trueFound = true;
			} else {
				falseFound = true;
			}

			if (trueFound && falseFound) {
				errorKeys.add(ErrorKeys.WRONG_GROUPING);
				break;
			}
		}

		return "SELECT " + StringUtils.join(selectAttributes, ", ");
	}

	private String computeFromClause(List<String> roleChains) {
		StringBuffer buf = new StringBuffer(" FROM ");
		// Sorting places every chain right after its prefixes, since a dot sorts before letters
		// and digits: C, C.r1, C.r1.r2.
		Collections.sort(roleChains);
		String[] chain = roleChains.toArray(new String[0]);
		// chain holds the still-unjoined tail of each entry and shrinks as parts are emitted;
		// fullChain keeps the originals for alias lookups.
		String[] fullChain = roleChains.toArray(new String[0]);
		for (int i = 0; i < chain.length; i++) {
			if (StringUtils.isBlank(chain[i]) || chain[i].equals("."))
				continue;
			String[] chainParts = StringUtils.split(chain[i], ".");

			for (int j = 0; j < chainParts.length; j++) {
				ClassModel classModel = domainModel
						.getClassModel(chainParts[j]);

				// A part naming a class is a root: it starts a new FROM entry, comma-separated
				// when it is not the first entry, aliased under the class id key.
				if (classModel != null) {
					if (i > 0) {
						buf.append(", ");
					}
					buf.append(classModel.getLogicClassName());
					buf.append(" " + aliases.get(chainParts[j]));
				} else {
					// The key is the full chain minus its remaining tail and the dot before it.
					// For fullChain C.r1.r2 with tail r2 this gives C.r1, so with aliases AL2 for
					// C.r1 and AL3 for C.r1.r2 the text reads LEFT JOIN AL2.prop AL3.
					String key = fullChain[i].substring(0, fullChain[i]
							.length()
							- chain[i].length() - 1);
					buf.append(" LEFT JOIN " + aliases.get(key) + ".");
					// Derived attributes join through their Bean-suffixed property; every other
					// non-class part is an association role.
					if (derivedAttributes.contains(chainParts[j]))
						buf
								.append(domainModel.getAttributeModel(
										chainParts[j]).getPropertyName()
										+ DER_ATTR_FIELD_SUFFIX);
					else
						buf.append(domainModel.getAssociationRoleModel(
								chainParts[j]).getPropertyName());
					buf.append(" "
							+ aliases.get(key + "." + chainParts[j]));
				}

				// Strips the part just emitted from the front of every entry that extends this chain
				// by whole segments. Later entries then hold only their unjoined tail, and entries
				// already handled become blank and are skipped.
				for (int e = 0; e < chain.length; e++) {
					if (!(fullChain[e] + ".").startsWith(fullChain[i] + "."))
						continue;
					chain[e] = StringUtils.removeStart(chain[e], chainParts[j]);
					chain[e] = StringUtils.removeStart(chain[e], ".");
				}
			}
		}
		return buf.toString();
	}

	private String computeWhereClause() throws RTXException {
		if (ArrayUtils.isEmpty(condAttributes))
			return "";
		// The operator defaults to and; only and or or, in any case, is accepted, and anything
		// else throws.
		String booleanOp = context.getString(service.getId()
				+ ".booleanOperator", Scope.REQUEST);
		booleanOp = StringUtils.defaultIfEmpty(booleanOp, "and");
		if (!"and".equalsIgnoreCase(booleanOp) && !"or".equalsIgnoreCase(booleanOp)) {
			throw new RTXException("Invalid boolean operator '" + booleanOp + "'");
		}
		List<String> conditions = new ArrayList<String>();
		// condPredicates is read at each condition index, so it must be at least as long as
		// condAttributes.
		for (int i = 0; i < condAttributes.length; i++) {
			conditions.add(getConditionFragment(condAttributes[i],
					condPredicates[i], CONDITION_PREFIX + i));
		}

		// Each fragment gets its own parentheses so an or inside one cannot bind across
		// conditions: two conditions give WHERE (c0) and (c1).
		StringBuffer buf = new StringBuffer(" WHERE (");
		buf.append(StringUtils.join(conditions, ") " + booleanOp + " ("));
		buf.append(')');

		return buf.toString();
	}

	private String getConditionFragment(String attrId, String predicate,
			String placeholder) throws RTXException {
		StringBuffer cond = new StringBuffer("");
		String prefix = StringUtils.substringBeforeLast(attrId, ".");
		String condAttrId = StringUtils.substringAfterLast(attrId, ".");
		boolean derivedAttribute = domainModel.getAttributeModel(condAttrId)
				.isDerived();
		// A derived attribute's alias is keyed by its full id, so the lookup key switches to it.
		if (derivedAttribute) {
			prefix = attrId;
		}
		HQLCondition condition = HQLQueryComposerHelper.getHQLCondition(predicate);
		// Only chains that also occur in display or sort attributes have aliases; conditions on
		// them test the joined field directly, the rest go through a subquery.
		if (aliases.containsKey(prefix)) {
			String fieldName = derivedAttribute ? "value" : domainModel
					.getAttributeModel(condAttrId).getPropertyName();
			Type type = domainModel.getAttributeModel(condAttrId).getType();
			// The attribute's type name is passed with the field, so decoration can depend on the
			// type.
			cond.append(condition
					.decorateField(aliases.get(prefix) + "." + fieldName, type.typeName));
			cond.append(" " + condition.getCondition(placeholder));
		} else {
			cond.append(getExternalAttributeCondition(attrId, condition,
					placeholder));
		}
		return cond.toString();
	}

	private String getExternalAttributeCondition(String attrId,
			HQLCondition condition, String placeholder) throws RTXException {
		// Selects outer rows whose root key is among the keys of root entities that reach the
		// target through the path and meet the condition. For path C.r1.r2 this gives key
		// in(SELECT E1 key FROM C class E1 INNER JOIN E1.r1 role E2 INNER JOIN E2.r2 role E3 WHERE
		// E3 field and condition).
		String targetAttr = StringUtils.substringAfterLast(attrId, ".");

		String[] path = StringUtils.split(StringUtils.substringBeforeLast(
				attrId, "."), ".");

		// The first path segment must be a root class already aliased in the outer query;
		// otherwise an error key is recorded and an empty fragment returned.
		if (!aliases.containsKey(path[0])) {
			errorKeys.add(ErrorKeys.EXTERNAL_ATTRIBUTE_ERROR_KEY);
			return "";
		}

		List<String> keyAtts = domainModel.getClassModel(path[0])
				.getKeyAttributeIds();
		String sourceAlias = aliases.get(path[0]);
		StringBuffer buf = new StringBuffer();
		buf.append(getKey(keyAtts, sourceAlias + ".", path[0]));
		buf.append(" in(SELECT ");
		buf.append(getKey(keyAtts, "E1.", path[0]));
		buf.append(" FROM ");
		buf.append(domainModel.getClassModel(path[0]).getLogicClassName()
				+ " E1");
		// Inner joins mean only entities with the whole path can match; the E aliases never clash
		// with the outer AL aliases.
		for (int i = 1; i < path.length; i++) {
			buf.append(" INNER JOIN ");
			buf.append("E" + i + ".");
			buf.append(domainModel.getAssociationRoleModel(path[i])
					.getPropertyName());
			buf.append(" E" + (i + 1));
		}

		boolean derivedAttribute = derivedAttributes.contains(targetAttr);
		String alias = "E" + path.length;

		// A derived target adds one more join, so the tested alias moves from E n to E n+1.
		if (derivedAttribute) {
			buf.append(" LEFT JOIN ");
			buf.append("E" + path.length + ".");
			buf.append(domainModel.getAttributeModel(targetAttr)
					.getPropertyName() + DER_ATTR_FIELD_SUFFIX);
			alias = "E" + (path.length + 1);
			buf.append(" " + alias);
		}

		buf.append(" WHERE ");
		String fieldName = derivedAttribute ? "value" : domainModel
				.getAttributeModel(targetAttr).getPropertyName();
		Type type = domainModel.getAttributeModel(targetAttr).getType();

		buf.append(condition.decorateField(alias + "." + fieldName, type.typeName));
		buf.append(" " + condition.getCondition(placeholder));
		buf.append(')');
		return buf.toString();
	}

	/**
	 * This method returns a key HQL fragment starting with prefix.
	 * 
	 * @param keyAtts
	 * @return
	 * @throws RTXException
	 */
	private String getKey(List<String> keyAtts, String prefix, String classId)
			throws RTXException {
		// One key attribute gives prefix plus property; several are concatenated with the
		// separator so outer and inner keys compare as one string; a class without key attributes
		// throws.
		if (keyAtts.size() == 1) {
			return prefix
					+ domainModel.getAttributeModel(keyAtts.get(0))
							.getPropertyName();
		} else if (keyAtts.size() > 1) {
			StringBuffer text = new StringBuffer();
			text.append("concat(");
			List<String> fields = new ArrayList<String>();
			for (final String attrId : keyAtts) {
				// Each key field is decorated by the function the helper returns for its type name
				// before concatenation.
				HQLFunction function = HQLQueryComposerHelper.getHQLFunction(domainModel.getAttributeModel(attrId).getType().typeName);
				fields.add(function.decorateField(prefix
						+ domainModel.getAttributeModel(attrId)
								.getPropertyName()));
			}
			text.append(StringUtils.join(fields.iterator(), ", '"
					+ CONCAT_SEPARATOR + "', "));
			text.append(')');
			return text.toString();
		} else {
			throw new RTXException("The class '"
					+ domainModel.getClassModel(classId).getLogicClassName()
					+ "["+classId+"]' has no key attributes");

		}
	}

	private String computeGroupByClause() {
		if (ArrayUtils.isEmpty(groupBy)) {
			return "";
		}
		Set<String> groupByAttributes = new HashSet<String>();
		Set<String> aggregateAttributes = new HashSet<String>();
		List<String> gbFields = new ArrayList<String>();
		// groupBy is read at every display index, so when present it must be as long as
		// displayAttributes; only the exact value true groups a column.
		for (int i = 0; i < displayAttributes.length; i++) {
			if ("true".equals(groupBy[i])) {
				groupByAttributes.add(displayAttributes[i]);
				String prefix = StringUtils.substringBeforeLast(displayAttributes[i], ".");
				String attrId = StringUtils.substringAfterLast(displayAttributes[i], ".");
				if (derivedAttributes.contains(attrId)){
					gbFields.add(aliases.get(displayAttributes[i]) + ".value");
				}else{
					gbFields.add(aliases.get(prefix) + "." + domainModel.getAttributeModel(attrId).getPropertyName());
				}
			}
			// Any non-null aggregate marks the attribute so it is not added below as a grouping
			// column.
			if (!ArrayUtils.isEmpty(agrOps) && agrOps.length > i && agrOps[i] != null) {
				aggregateAttributes.add(displayAttributes[i]);
			}
		}
		// With nothing grouped no GROUP BY is emitted, even when aggregates exist.
		if (gbFields.isEmpty()) {
			return "";
		}
		// Sorted columns that are neither grouped nor aggregated join GROUP BY so ORDER BY stays
		// in step with the grouping; add returning false skips ids already grouped, and a blank
		// criterion at that position leaves the column out.
		if (sortCriteria != null) {
			for (int i = 0; i < sortAttributes.length; i++) {
				if (groupByAttributes.add(sortAttributes[i])
						&& !aggregateAttributes.contains(sortAttributes[i])
						&& (sortCriteria.length <= i || !StringUtils
								.isBlank(sortCriteria[i]))) {
					String prefix = StringUtils.substringBeforeLast(sortAttributes[i], ".");
					String attrId = StringUtils.substringAfterLast(sortAttributes[i], ".");
					if (derivedAttributes.contains(attrId)){
						gbFields.add(aliases.get(sortAttributes[i]) + ".value");
					}else{
						gbFields.add(aliases.get(prefix) + "." + domainModel.getAttributeModel(attrId).getPropertyName());
					}
				}
			}
		}

		return " GROUP BY " + StringUtils.join(gbFields, ", ");
	}

	private String computeOrderByClause() throws RTXException {
		if (ArrayUtils.isEmpty(sortCriteria)) {
			return "";
		}
		List<String> obFields = new ArrayList<String>();
		for (int i = 0; i < sortAttributes.length; i++) {
			String prefix = StringUtils.substringBeforeLast(sortAttributes[i], ".");
			String attrId = StringUtils.substringAfterLast(sortAttributes[i], ".");
			// A single criterion applies to every sort attribute. Otherwise criteria are matched
			// to sort attributes by position, and positions past the criteria sort ascending, as
			// GROUP BY counts them sorted.
			String criteria = sortCriteria.length == 1 ? sortCriteria[0]
					: sortCriteria.length > i ? sortCriteria[i] : "ASC";
			// A blank criterion drops that attribute from ORDER BY; others are trimmed and
			// upper-cased, so desc becomes DESC before validation.
			if (!StringUtils.isBlank(criteria)) {
				criteria = criteria.trim().toUpperCase();
				if (!isSortDirection(criteria)) {
					throw new RTXException("Invalid sort criteria '" + criteria + "'");
				}

				String field = null;
				if (derivedAttributes.contains(attrId)){
					field = aliases.get(sortAttributes[i]) + ".value";
				}else{
					field = aliases.get(prefix) + "." + domainModel.getAttributeModel(attrId).getPropertyName();
				}
				// The aggregate is found by the sort id's position in displayAttributes, so a
				// sorted aggregate column orders by the same expression SELECT shows; sort ids not
				// displayed order on the plain field.
				int agrOpIndex = ArrayUtils.indexOf(displayAttributes,
						sortAttributes[i]);
				String agrOp = !ArrayUtils.isEmpty(agrOps) && agrOpIndex > -1 ? agrOps[agrOpIndex]
						: null;

				HQLFunction function = HQLQueryComposerHelper.getHQLFunction(agrOp);
				obFields.add(function.decorateField(field) + " " + criteria);
			}
		}
		// When every criterion is blank there is no ORDER BY at all.
		if (obFields.isEmpty()) {
			return "";
		}
		return " ORDER BY " + StringUtils.join(obFields, ", ");
	}

	/**
	 * Expects an upper-cased value; only these four words pass.
	 */
	private static boolean isSortDirection(String criteria) {
		return "ASC".equals(criteria) || "DESC".equals(criteria)
				|| "ASCENDING".equals(criteria) || "DESCENDING".equals(criteria);
	}

	/**
	 * Null when no display attributes were given.
	 */
	public String getQueryText() {
		return queryText;
	}

	public List<String> getQueryOutputs() {
		return outputNames;
	}

	public List<String> getDisplaySortCriteria() {
		// One entry per display attribute: its criterion, upper-cased, when it is also sorted,
		// else null. With display a, b, sort b, a and criteria asc, desc this yields DESC, ASC;
		// with the single criterion desc both get DESC.
		List<String> result = new ArrayList<String>(displayAttributes.length);
		for (int i = 0; i < displayAttributes.length; i++) {
			int index = ArrayUtils.indexOf(sortAttributes, displayAttributes[i]);
			if (index > -1 && !ArrayUtils.isEmpty(sortCriteria)) {
				String criteria = sortCriteria.length == 1 ? sortCriteria[0]
						: sortCriteria.length > index ? sortCriteria[index] : "ASC";
				// A null criterion becomes an empty string here rather than null.
				result.add(StringUtils.defaultString(criteria).toUpperCase());
			} else {
				result.add(null);
			}
		}
		return result;
	}

	public List<String> getOutputLabels() {
		return outputLabels;
	}

	public List<String> getOutputAttributeIds() {
		return outputAttributeIds;
	}

	public void setParametersValues(Query query, NavigationContext context)
			throws RTXException {
		// condValues is parallel to condAttributes; a missing entry binds null.
		String[] values = context.getStringArray(service.getId() + ".condValues",
				Scope.REQUEST);
		logDebug("Setting query conditions values:");
		for (int i = 0; i < condAttributes.length; i++) {
			String attrId = StringUtils.substringAfterLast(condAttributes[i],
					".");
			HQLCondition condHelper = HQLQueryComposerHelper
					.getHQLCondition(condPredicates[i]);
			// Unary predicates take no value, so nothing is bound for them.
			if (!condHelper.isUnaryOperator()) {
				// Predicates that accept arrays get their value split on the separator before
				// conversion.
				final Object typedValue = getTypedValue(values, i, attrId,
						condHelper.supportsArrayValue());
				final Object decoratedValue = condHelper
						.decorateValue(typedValue);
				// Array-ness is checked on the typed value; arrays are bound as a parameter list
				// under the same cond name.
				if (typedValue != null && typedValue.getClass().isArray()) {
					query.setParameterList(CONDITION_PREFIX + i,
							(Object[]) decoratedValue);
				} else {
					query.setParameter(CONDITION_PREFIX + i, decoratedValue);
				}
				if (LOG.isDebugEnabled()) {
					logDebug(CONDITION_PREFIX + i + "= "
							+ ArrayUtils.toString(decoratedValue));
				}
			}
		}
	}

	/**
	 * Creates a typed object from the String array of values.
	 * 
	 * @param values
	 * 
	 * @param index
	 * 
	 * @param attrId
	 * 
	 * @param splitSubValues
	 *            if <code>true</code> then <code>values[index]</code> is
	 *            splitted using {@link #VALUE_SEPARATOR} and then each value is
	 *            typed.
	 * @return
	 * @throws RTXException
	 */
	private Object getTypedValue(String[] values, int index, String attrId,
			boolean splitSubValues) throws RTXException {
		// No values, or fewer values than conditions, yields null rather than an error.
		if (ArrayUtils.isEmpty(values) || index >= values.length)
			return null;
		Class<?> javaType = domainModel.getAttributeModel(attrId).getJavaType();
		String value = values[index];
		if (splitSubValues) {
			// StringUtils.split drops empty tokens, so a||b gives two values, each converted to
			// the attribute's Java type.
			String[] subValues = StringUtils.split(value, VALUE_SEPARATOR);
			return ConvertUtils.convert(subValues, javaType);
		}
		return ConvertUtils.convert(value, javaType);

	}

	/**
	 * Reads each blob column of a row as a reference string and writes back the blob it names; a
	 * blank reference writes null.
	 */
	public void updateBLOBData(Object rowBean) {
		for (final String blobField : blobFields) {
			Object blob = null;
			try {
				final String blobRef = BeanHelper.asString(BeanHelper.getBeanProperty(rowBean,
						blobField, service));
				if (!StringUtils.isBlank(blobRef))
					blob = Blobs.of(blobRef, service.getManager());
			} catch (Throwable e1) {
				// unexpected exception
				try {
					BeanHelper.setBeanProperty(rowBean, blobField, blob, service);
				} catch (Throwable e) {
					// the property can't be set; ignored
				}
				continue;
			}
			try {
				BeanHelper.setBeanProperty(rowBean, blobField, blob, service);
			} catch (Throwable e) {
				// the property can't be set; ignored
			}
		}
	}

	/**
	 * Prefixes each message with the service id and name so queries of different services can be
	 * told apart in the log.
	 */
	private void logDebug(String msg) {
		LOG.debug("[" + service.getId() + "][" + service.getName() + "]" + msg);
	}

	/**
	 * Keys accumulate during construction, so callers read them once the constructor has returned.
	 */
	public List<String> getErrorKeys() {
		return errorKeys;
	}

}
