/*
 * Builds a bean describing the domain model, one level at a time, for the view layer. The
 * constructor reads optional Class child elements of the descriptor into a class filter plus
 * per-class attribute and role lists; without them every lookup falls back to the full domain
 * model. createResultBean reads the classId and attributesIds request parameters. A blank classId
 * lists classes; otherwise it lists the sorted attributes and outgoing roles of the class reached
 * by that id or role path. It then adds fixed option arrays. computeParameterValue reads the built
 * bean and yields null when its dataSize is zero.
 */
package com.cyderex.components.web.utility;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The GetDomainModelService retrieves the data model according to specified criteria.
 *
 * @vm.input-parameter name="classId" type="java.lang.String"
 * @vm.input-parameter name="attributesIds" type="java.lang.String[]"
 *
 * @vm.element-param name="attributes" label="Attributes" type="String" min-occurs="0" max-occurs="unbounded"
 * @vm.element-param name="hideRoles" label="Hide Roles" type="Boolean"
 */
public class GetDomainModelService extends AbstractViewComponentService implements OperationService {

	/**
	 * Fetched once in the constructor; every class, attribute and role lookup below goes through
	 * it.
	 */
	private DomainModel domainModel;
	
	/**
	 * Parallel to ATTR_PREDICATE_LABELS: both hold 24 entries, and index i of one matches index i
	 * of the other, so entries must be added or removed in both at the same position.
	 */
	public static final String[] ATTR_PREDICATE_VALUES =
		new String[] {"beginsWith", "beginsWithIgnoreCase", "contains", "containsIgnoreCase", "endsWith", 
			 "endsWithIgnoreCase", "eq", "eqIgnoreCase", "gt", "gteq", "empty",
			 "notEmpty", "notNull", "null", "lt", "lteq", "notBeginsWith", "notBeginsWithIgnoreCase", 
			 "notContains", "notContainsIgnoreCase", "notEndsWith", "notEndsWithIgnoreCase", "neq", "neqIgnoreCase"};
	
	public static final String[] ATTR_PREDICATE_LABELS =
		new String[] {"Begins With", "Begins With (Ignore Case)", "Contains", "Contains (Ignore Case)", "Ends With", 
			"Ends With (Ignore Case)", "Equal", "Equal (Ignore Case)", "Greater Than", "Greater or Equal", "Is Empty",
			"Is Not Empty", "Is Not Null", "Is Null", "Less Than", "Less or Equal", "Not Begins With", "Not Begins With (Ignore Case)",
			"Not Contains", "Not Contains (Ignore Case)", "Not Ends With", "Not Ends With (Ignore Case)", "Not Equal", "Not Equal (Ignore Case)"};
	
	public static final String[] AGGREGATE_FUNCTIONS =
		new String[] {"avg", "count", "max", "min", "sum"};
	
	/**
	 * Parallel to SORT_CRITERIA_LABELS by index.
	 */
	public static final String[] SORT_CRITERIA_VALUES =
		new String[] {"asc", "desc"};
	
	public static final String[] SORT_CRITERIA_LABELS =
		new String[] {"Ascending", "Descending"};
	
	public static final String[] BOOLEAN_OPERATORS =
		new String[] {"and", "or"};

	/**
	 * Null when the descriptor has no Class children, which makes processMetaData and processClass
	 * use the whole model; the LinkedHashSet keeps descriptor order and drops repeated classes.
	 */
	private Set<ClassModel> domainClasses;
	/**
	 * An empty list here hides all roles of the class; a class with no entry shows all its
	 * outgoing roles.
	 */
	private Map<String, List<AssociationRoleModel>> classRoles;
	/**
	 * A class with no entry shows all its attributes.
	 */
	private Map<String, List<String>> classAtts;
	
	/**
	 * Creates a new instance of GetDomainModelService component service
	 *
	 * @param id the id of the component service
	 * @param rtx the runtime
	 * @param descr the component service configuration element
	 * @throws RTXException
	 */
	public GetDomainModelService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		this.domainModel = getManager().getModelService().getDomainModel();
		List<?> elements = DescriptorHelper.getChildren(descr, "Class", false, this);
		// Returning early leaves all three filter fields null, the signal for the fall-back
		// behaviour.
		if (elements == null || elements.isEmpty()) return;
		this.domainClasses = new LinkedHashSet<ClassModel>();
		this.classAtts = new HashMap<String, List<String>>();
		this.classRoles = new HashMap<String, List<AssociationRoleModel>>();
		for (Iterator<?> iterator = elements.iterator(); iterator.hasNext();) {
			Element domainClass = (Element) iterator.next();
			String clsId = domainClass.valueOf("@id");
			domainClasses.add(domainModel.getClassModel(clsId));
			// A missing attributes attribute yields an empty string, which splits into an empty
			// array, so no entry is stored.
			String[] attributes = StringUtils.split(domainClass.valueOf("@attributes"), " ");
			if (!ArrayUtils.isEmpty(attributes)) classAtts.put(clsId, Arrays.asList(attributes));
			if ("true".equals(domainClass.valueOf("@hideRoles"))) {
				// Continue skips the Role children, so hideRoles wins over any listed roles.
				classRoles.put(clsId, ListUtils.EMPTY_LIST); continue;
			}
			List<String> roleIds = DescriptorHelper.getChildValues(domainClass, "Role", false, this);
			// No Role children means no entry, so the class keeps its full outgoing role list.
			if (roleIds == null || roleIds.isEmpty()) continue;
			List<AssociationRoleModel> outgoingRoles = new ArrayList<AssociationRoleModel>();
			for (String roleId : roleIds) outgoingRoles.add(domainModel.getAssociationRoleModel(roleId));
			classRoles.put(clsId, outgoingRoles);
		}
	}

	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {
		Object componentBean = getResultBean(context);
		if (componentBean == null) return null;
		// createResultBean always sets dataSize, so the cast has a value unless the bean was built
		// elsewhere.
		int dataSize = ((Integer) BeanHelper.getBeanProperty(componentBean, "dataSize", this)).intValue();
		outputParamName = getManager().getModelService().getTransformedParameterName(outputParamName);
		// A metadata bean with zero classes has dataSize 0, so every output parameter is null.
		return dataSize > 0 ? BeanHelper.getBeanProperty(componentBean, outputParamName, this) : null;
	}
	
	@Override
	public HybridComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		HybridComponentBean bean = new HybridComponentBean();
		// Starts at 0; processClass sets 1 and processMetaData the class count, so a failure
		// before either leaves 0.
		bean.put("dataSize", new Integer(0));
		String classId;
		try {
			classId = context.getString(getId() + ".classId", Scope.REQUEST);
			if (StringUtils.isBlank(classId)) processMetaData(bean);
			else processClass(classId, bean);
			String[] attributeIds = context.getStringArray(getId() + ".attributesIds", Scope.REQUEST);
			// Runs after processClass, so its relativeAttIds replaces the one processClass stored.
			if (!ArrayUtils.isEmpty(attributeIds)) processAttributeIds(attributeIds, bean);
			bean.put("predicateValues", ATTR_PREDICATE_VALUES);
			bean.put("predicateLabels", ATTR_PREDICATE_LABELS);
			bean.put("aggregateFunctions", AGGREGATE_FUNCTIONS);
			bean.put("sortCriteriaValues", SORT_CRITERIA_VALUES);
			bean.put("sortCriteriaLabels", SORT_CRITERIA_LABELS);
			bean.put("booleanOperators", BOOLEAN_OPERATORS);
		} catch (Throwable e) {
			logError("Unable to execute the DBMetadata component service", e);
			// Outside an operation the failure propagates wrapped; inside one the partly filled
			// bean is returned with result code error.
			if (!context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) throw new RTXException(e);
			bean.setResultCode("error");
		}
		return bean;
	}

	/**
	 * Fills the bean with the sorted attributes and outgoing roles of a class. A class id containing a dot
	 * is a role path whose last segment names the role leading to the target class.
	 *
	 * @param classId the class id or role path
	 * @param bean the bean to fill
	 */
	private void processClass(String classId, DefaultOperationBean bean) {
		// The original path is kept as the prefix, e.g. "Order.items" resolves role "items" to its
		// target class while ids below become "Order.items.<attr>".
		String prefix = classId;
		if (classId.indexOf(".") != -1) {
			String roleId = StringUtils.substringAfterLast(classId, ".");
			classId = domainModel.getAssociationRoleModel(roleId).getTargetClassModel().getId();
		}
		prefix += ".";
		List<String> attrIds = new ArrayList<String>();
		List<String> attrLabels = new ArrayList<String>();
		List<String> attrTypes = new ArrayList<String>();
		Map<String, String> idsByLabel = new HashMap<String, String>();
		// A configured attribute list restricts and orders the candidates; otherwise all
		// attributes of the class are used.
		if (classAtts != null && classAtts.containsKey(classId)) {
			for (String attrId : classAtts.get(classId)) {
				String attrLabel = domainModel.getAttributeModel(attrId).getPropertyName();
				idsByLabel.put(attrLabel, attrId);
				attrLabels.add(attrLabel);
			}
		} else {
			for (AttributeModel attribute : domainModel.getClassModel(classId).getAttributes()) {
				idsByLabel.put(attribute.getPropertyName(), attribute.getId());
				attrLabels.add(attribute.getPropertyName());
			}
		}
		// Only labels are sorted; ids, types and relative ids are looked up per label afterwards,
		// so all four arrays stay aligned by index.
		Collections.sort(attrLabels);
		List<String> relativeAttIds = new ArrayList<String>();
		for (String attrLabel : attrLabels) {
			String attrId = idsByLabel.get(attrLabel);
			String importPath = domainModel.getAttributeModel(attrId).getImportPath();
			// Uses the attribute's import path when it is not empty, else its id, after the
			// navigation prefix.
			attrIds.add(prefix + StringUtils.defaultIfEmpty(importPath, attrId));
			attrTypes.add(domainModel.getAttributeModel(attrId).getType().typeName);
			// Relative to the class that owns the attribute, not to the role path, so it does not
			// depend on how the class was reached.
			relativeAttIds.add(domainModel.getAttributeModel(attrId).getParentClass().getId() + "." + StringUtils.defaultIfEmpty(importPath, attrId));
		}
		bean.put("attrIds", attrIds.toArray());
		bean.put("attrLabels", attrLabels.toArray());
		bean.put("attrTypes", attrTypes.toArray());
		bean.put("relativeAttIds", relativeAttIds.toArray());
		List<String> clsIds = new ArrayList<String>();
		List<String> clsLabels = new ArrayList<String>();
		idsByLabel = new HashMap<String, String>();
		// A configured role list, possibly empty when roles are hidden, replaces the class's
		// outgoing roles.
		List<AssociationRoleModel> roles = classRoles != null && classRoles.containsKey(classId) ? classRoles.get(classId) : domainModel.getClassModel(classId).getOutgoingRoles();
		for (AssociationRoleModel roleModel : roles) {
			ClassModel targetClass = roleModel.getTargetClassModel();
			// With a class filter configured, roles leading to classes outside it are skipped.
			if (domainClasses != null && !domainClasses.contains(targetClass)) continue;
			// The role's property name is appended so two roles to the same class get distinct
			// labels, e.g. "Product (items)".
			String label = targetClass.getLogicClassName() + " (" + roleModel.getPropertyName() + ")";
			idsByLabel.put(label, roleModel.getId());
			clsLabels.add(label);
		}
		Collections.sort(clsLabels);
		// Role ids get the prefix, so sending one back as classId forms a longer path whose last
		// segment is again a role id.
		for (String clsLabel : clsLabels) clsIds.add(prefix + idsByLabel.get(clsLabel));
		bean.put("clsIds", clsIds.toArray());
		bean.put("clsLabels", clsLabels.toArray());
		// Always 1 here, marking a single class as described.
		bean.put("dataSize", new Integer(1));
	}

	/**
	 * Fills the bean with the sorted list of the available classes.
	 *
	 * @param bean the bean to fill
	 */
	private void processMetaData(DefaultOperationBean bean) {
		List<String> clsIds = new ArrayList<String>();
		List<String> clsLabels = new ArrayList<String>();
		Map<String, String> idsByLabel = new HashMap<String, String>();
		// Uses the configured classes if any, else every class in the model.
		Collection<ClassModel> classModels = domainClasses != null ? domainClasses : domainModel.getClassModels();
		for (ClassModel classModel : classModels) {
			idsByLabel.put(classModel.getLogicClassName(), classModel.getId());
			clsLabels.add(classModel.getLogicClassName());
		}
		Collections.sort(clsLabels);
		// Ids follow the sorted label order so clsIds and clsLabels match by index.
		for (String clsLabel : clsLabels) clsIds.add(idsByLabel.get(clsLabel));
		bean.put("clsIds", clsIds.toArray());
		bean.put("clsLabels", clsLabels.toArray());
		bean.put("dataSize", new Integer(clsIds.size()));
	}
	
	/**
	 * Maps each attribute path to its id relative to the class owning the attribute.
	 *
	 * @param attributeIds the attribute paths
	 * @param bean the bean to fill
	 */
	private void processAttributeIds(String[] attributeIds, DefaultOperationBean bean) {
		String[] relativeAttIds = new String[attributeIds.length];
		for (int i = 0; i < relativeAttIds.length; i++) {
			// The last path segment is the attribute id, e.g. "Order.items.price" gives "price",
			// then the owning class id is put before it.
			String attrId = StringUtils.substringAfterLast(attributeIds[i], ".");
			relativeAttIds[i] = domainModel.getAttributeModel(attrId).getParentClass().getId() + "." + attrId;
		}
		bean.put("relativeAttIds", relativeAttIds);
	}

}
