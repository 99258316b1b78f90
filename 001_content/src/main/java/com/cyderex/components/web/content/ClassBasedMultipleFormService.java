/*
 * Backs a multiple-entry form with instances of one domain class, where row i of the form shows
 * the instance loaded for the i-th entry of a composite class key. The key comes from request
 * parameters, or from the "$"-joined key string kept on the form bean. processFields loads the
 * instances once per request and caches them in request scope. It then fills key, simple and
 * selection columns from them when a refresh is required, and applies XSD fixed and default
 * values. On output, getFieldValue turns the rows back into class beans and derives the current or
 * removed key values for each key attribute.
 */
package com.cyderex.components.web.content;

import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ClassBeanConverter;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.beans.ValueBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.validation.FormValidationSupport;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.web.mvc.form.FileProperty;
import com.cyderex.web.mvc.form.RowBeanList;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Hibernate;

/**
 * This class represents a Multiple Entry Form Unit being bound to a domain
 * class.
 */
public class ClassBasedMultipleFormService extends MultipleFormService {

	/**
	 * Extends the {@code Field} class by adding attribute and role identifiers.
	 */
	public static class ClassField extends Field {

		/** The identifier of a domain class {@code Attribute}. */
		public final String attributeId;

		/** The identifier of a domain class {@code Association Role}. */
		public final String roleId;

		/**
		 * dom4j valueOf gives an empty string for a missing attribute, and defaultIfEmpty turns
		 * that into null, so the rest of the class can test binding with a null check.
		 */
		ClassField(Element fieldElement, FormAwareService service) throws RTXException {
			super(fieldElement, service);
			this.attributeId = StringUtils.defaultIfEmpty(fieldElement.valueOf("@attributeId"), null);
			this.roleId = StringUtils.defaultIfEmpty(fieldElement.valueOf("@roleId"), null);
		}
	}

	/**
	 * An output field named attribute id plus this suffix, such as "idKey", asks getFieldValue for
	 * the stored key values of attribute "id".
	 */
	private static final String KEY_OUTPUT_PARAM_SUFFIX = "Key";

	/**
	 * An output field named attribute id plus "Removed" asks for key values that were loaded but
	 * no longer appear in any row; it is checked before the "Key" suffix.
	 */
	private static final String REMOVED_KEY_OUTPUT_PARAM_SUFFIX = "Removed";

	/**
	 * Suffix of the form bean property that holds the "$"-joined composite key of the loaded rows,
	 * written by getClassBeans and read by getFieldValue.
	 */
	private static final String KEYS_FIELD_SUFFIX = "Keys";

	private static final String VALUE_SEP = "$";

	/** The domain class model. */
	private final ClassModel classModel;

	/**
	 * Resolves the attribute and role ids of fields into models and bean property names.
	 */
	private final DomainModel domainModel;

	/** The managed properties map. */
	private final Map<String, String> handledProperties;

	/**
	 * Constructs a {@code ClassBasedMultipleFormService}.
	 * 
	 * @param id the component identifier
	 * @param rtx the associated runtime context
	 * @param descr the XML descriptor
	 * @throws RTXException if an error occurs
	 */
	public ClassBasedMultipleFormService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		domainModel = getManager().getModelService().getDomainModel();
		// The class is resolved from the descriptor's Class child, so the domain model must
		// already know it.
		this.classModel = domainModel.getClassModel(DescriptorHelper.getChildValue(descr, "Class", true, this));
		Map<String, String> tempHandledProperties = new HashMap<String, String>();
		// A field bound to both an attribute and a role is recorded only under its attribute id;
		// unbound fields add no entry.
		for (FormField formField : fields) {
			Field field = (Field) formField;
			if (field instanceof ClassField) {
				if (((ClassField) field).attributeId != null) {
					String attrId = ((ClassField) field).attributeId;
					tempHandledProperties.put(attrId, domainModel.getAttributeModel(attrId).getPropertyName());
				} else if (((ClassField) field).roleId != null) {
					String roleId = ((ClassField) field).roleId;
					tempHandledProperties.put(roleId, domainModel.getAssociationRoleModel(roleId).getPropertyName());
				}
			}
		}
		// Role ids in this map decide which collections getClassBeans initializes, and its values
		// are passed to ClassBeanConverter for every output bean.
		this.handledProperties = Collections.unmodifiableMap(tempHandledProperties);
	}

	/**
	 * processFields and computeResultClassBeans cast every field to ClassField, which this factory
	 * makes true for fields created through it.
	 */
	protected Field createField(Element fieldElement) throws RTXException {
		return new ClassField(fieldElement, this);
	}

	/**
	 * Only pre-selected (checked) keys are handled here, and the key status is preserved on every
	 * path.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected int processKeys(Object formBean, RowBeanList data, NavigationContext context) throws RTXException {
		// Without a key field there is nothing to pre-select.
		if (this.keyField == null) {
			return MultipleFormService.KEY_STATUS_PRESERVED;
		}
		boolean refreshPreKeys = false;
		boolean skipPreKeys = false;
		String[] preKeys = ArrayUtils.EMPTY_STRING_ARRAY;
		boolean preKeysAllNullParameters = true;
		for (int i = 0; i < this.keyField.slots.size(); ++i) {
			Field.Slot slot = this.keyField.slots.get(i);
			// Each key slot has its own pre-selection parameter, getId() + ".pre." + slot id, so
			// refresh and redirect are judged across all slots.
			refreshPreKeys |= parameterRefreshRequired(getId() + ".pre." + slot.id, context);
			String[] slotPreKeys = BeanHelper.asStringArray(context.get(getId() + ".pre." + slot.id, Scope.REQUEST));
			skipPreKeys |= isRedirectValue(slotPreKeys);
			// A null-parameter value counts as empty for that slot, so it adds nothing to the
			// merged keys.
			if (isNullParameterValue(slotPreKeys)) {
				slotPreKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				preKeysAllNullParameters = false;
			}
			// The first slot starts the array and each later slot is merged in with
			// VALUES_SEPARATOR.
			preKeys = i == 0 ? slotPreKeys : concat(preKeys, slotPreKeys, AbstractFormService.VALUES_SEPARATOR);
		}
		// The checked property is written only when some slot needs a refresh and none carries a
		// redirect value; it is set to null when every slot was a null parameter.
		if (!skipPreKeys && refreshPreKeys) {
			BeanHelper.setBeanProperty(formBean, getId() + AbstractFormService.CHECKED_SUFFIX,
					preKeysAllNullParameters ? null : preKeys, this);
		}
		return MultipleFormService.KEY_STATUS_PRESERVED;
	}

	protected void processFields(Object formBean, RowBeanList data, NavigationContext context) throws RTXException {
		// Loaded before the loop so that every column is filled from the same instances; the
		// request-scope cache makes later calls reuse them.
		Object[] classBeans = getClassBeans(formBean, context);

		for (Iterator<FormField> iter = this.fields.iterator(); iter.hasNext();) {
			ClassField field = (ClassField) iter.next();

			// Fields without an indexed list property are not row columns and are left alone.
			if (StringUtils.isBlank(field.getIndexedListProperty())) {
				continue;
			}

			// The key column is rewritten on every pass, whatever the refresh status, so rows
			// always carry the keys of the loaded instances.
			if (AbstractFormService.KEY_FIELD_ID.equals(field.id)) {
				processKeyField(data, field, classBeans, context);
			} else if ("Field".equals(field.fieldType)) {
				if (isFieldRefreshable(field, context)) {
					refreshField(data, field, classBeans, context);
				}
				// Normalization runs even when no refresh happened, so fixed and default values
				// still apply to posted rows.
				normalizeSimpleFieldValues(data, field);
			} else if ("SelectionField".equals(field.fieldType)) {
				if (isFieldRefreshable(field, context)) {
					processSelectionField(data, field, classBeans, context);
				}
				// Item lists are refreshed on every pass; the enumeration branch of that method
				// makes its own refresh check.
				refreshMultiValueFieldContent(formBean, field, context);
			}
		}
	}

	protected boolean isFieldRefreshable(Field field, NavigationContext context) {
		int status = getFieldStatus(field, context);
		// STATUS_REFRESHABLE forces a refresh and STATUS_PRESERVED forbids it. Otherwise only bound
		// fields refresh, and only when some key parameter requires it and none is a redirect value.
		if (status == Field.STATUS_REFRESHABLE) {
			return true;
		}
		if (status == Field.STATUS_PRESERVED) {
			return false;
		}
		boolean refreshable = false;
		if ((field instanceof ClassField)
				&& (((ClassField) field).attributeId != null || ((ClassField) field).roleId != null)) {
			for (AttributeModel keyAttribute : this.classModel.getKeyAttributes()) {
				String keyParameter = getId() + "." + keyAttribute.getId();
				// A redirect value on any key attribute returns false at once, even when an
				// earlier key attribute already required a refresh.
				if (isRedirectValue(context.get(keyParameter, Scope.REQUEST))) {
					return false;
				}
				if (parameterRefreshRequired(keyParameter, context)) {
					refreshable = true;
				}
			}
			return refreshable;
		}
		return refreshable;
	}

	/**
	 * Only attribute-bound, non-blob fields read the XSD; a fixed value overwrites every row,
	 * while a default value fills only rows whose value is null or an empty string.
	 */
	protected void normalizeSimpleFieldValues(RowBeanList data, Field field) throws RTXException {
		String fixedValue = null;
		String defaultValue = null;
		if (field instanceof ClassField && ((ClassField) field).attributeId != null && !field.isBlobField) {
			XsdService xsdService = XsdService.get(this);
			XsdPath xsdPath = xsdService.getAttributeXsdPath(((ClassField) field).attributeId);
			if (xsdPath != null && !xsdPath.isEmpty()) {
				XmlSchemaObject xmlSchemaObject = xsdPath.lastSegment;
				fixedValue = XsdHelper.getFixedValue(xmlSchemaObject);
				defaultValue = XsdHelper.getDefaultValue(xmlSchemaObject);
			}
		}
		for (FormBean bean : data) {
			// Base normalization runs first, so the fixed or default value is applied to the
			// normalized value.
			super.normalizeSimpleFieldValue(bean, field);
			if (!StringUtils.isBlank(fixedValue)) {
				bean.set(field.id, fixedValue);
			} else if (!StringUtils.isBlank(defaultValue) && BeanHelper.isNullOrEmptyString(bean.get(field.id))) {
				bean.set(field.id, defaultValue);
			}
		}
	}

	/**
	 * Row count is the larger of posted rows and loaded instances, so rows past the loaded
	 * instances are visited but keep their key values.
	 */
	protected void processKeyField(RowBeanList data, ClassField field, Object[] classBeans, NavigationContext context)
			throws RTXException {
		int length = Math.max(data.size(), classBeans.length);

		// With no loaded instances, every existing row's key is cleared and the loop below writes
		// nothing.
		if (ArrayUtils.isEmpty(classBeans)) {
			for (int i = 0; i < length; ++i) {
				FormBean rowBean = data.getRowAt(i);
				if (rowBean != null) {
					rowBean.set(field.id, null);
				}
			}
		}

		for (int i = 0; i < length; ++i) {
			FormBean rowBean = data.getRowAt(i);
			if (i < classBeans.length && classBeans[i] != null) {
				Object classBean = classBeans[i];
				StringBuffer sb = new StringBuffer();
				// Builds the row key from each key slot's attribute property in slot order; for
				// instance, slots with values 7 and "A" give "7", VALUES_SEPARATOR, "A".
				for (Iterator<Field.Slot> iterator = this.keyField.slots.iterator(); iterator.hasNext();) {
					Field.Slot slot = iterator.next();
					sb.append(BeanHelper.getBeanProperty(classBean,
							domainModel.getAttributeModel(slot.id).getPropertyName(), this));
					if (iterator.hasNext()) {
						sb.append(AbstractFormService.VALUES_SEPARATOR);
					}
				}
				rowBean.set(field.id, sb.toString());
			}
		}
	}

	protected void refreshField(RowBeanList data, ClassField field, Object[] classBeans, NavigationContext context)
			throws RTXException {
		// Values are copied from instances only for attribute-bound fields when instances were
		// loaded; otherwise the base refresh applies.
		if (!StringUtils.isBlank(field.attributeId) && !ArrayUtils.isEmpty(classBeans)) {
			for (Iterator<Field.Slot> iterator = field.slots.iterator(); iterator.hasNext();) {
				Field.Slot slot = iterator.next();

				// A request value for any slot of the field takes precedence, and the whole column
				// is then refreshed by the base logic.
				if (context.getRequestContext().containsKey(slot.id)) {
					super.refreshField(data, field, context);
					return;
				}
			}

			String attrFieldName = domainModel.getAttributeModel(field.attributeId).getPropertyName();
			int length = Math.max(data.size(), classBeans.length);
			for (int i = 0; i < length; ++i) {
				FormBean rowBean = data.getRowAt(i);
				// Rows beyond the loaded instances get null and are cleared below.
				String newValue = i < classBeans.length ? BeanHelper
						.asString(BeanHelper.getBeanProperty(classBeans[i], attrFieldName, this)) : null;
				if (!StringUtils.isBlank(newValue)) {
					if (field.isBlobField) {
						// A blob preload is skipped when the value already holds "?field=" and
						// ends with "." plus this field's id, as with "...?field=x.photo" for
						// field "photo".
						if ((newValue == null || newValue.indexOf("?field=") == -1)
								|| !field.id.equals(StringUtils.substringAfterLast(newValue, "."))) {
							FileProperty fileProperty = (FileProperty) rowBean.get(field.id);
							// The uploaded file is dropped so that the stored blob becomes the
							// row's content.
							fileProperty.setFile(null);
							fileProperty.setPreload(Blobs.of(newValue, getManager()));
						}
					} else {
						rowBean.set(field.id, newValue);
					}
				} else if (field.isBlobField) {
					((FileProperty) rowBean.get(field.id)).reset();
				} else {
					rowBean.set(field.id, null);
				}
			}
		} else {
			super.refreshField(data, field, context);
		}
	}

	private void processSelectionField(RowBeanList data, ClassField field, Object[] classBeans,
			NavigationContext context) throws RTXException {
		// Unbound fields, an explicit pre-selection for the field, or no loaded instances all fall
		// back to the base selection refresh.
		if ((StringUtils.isBlank(field.attributeId) && StringUtils.isBlank(field.roleId))
				|| context.getRequestContext().containsKey(field.id + "_presel") || ArrayUtils.isEmpty(classBeans)) {
			super.refreshSelectionField(data, field, context);
			return;
		}
		// With split output the pre-selection is keyed per output slot, and any such slot makes
		// the base refresh win.
		if (field.splitOutput) {
			for (Field.Slot slot : field.outputSlots) {
				if (context.getRequestContext().containsKey(slot.id + "_presel")) {
					super.refreshSelectionField(data, field, context);
					return;
				}
			}
		} else if (context.getRequestContext().containsKey(field.id + "_presel")) {
			super.refreshSelectionField(data, field, context);
			return;
		}

		if (!StringUtils.isBlank(field.attributeId)) {
			String attrFieldName = domainModel.getAttributeModel(field.attributeId).getPropertyName();
			int length = Math.max(data.size(), classBeans.length);
			for (int i = 0; i < length; ++i) {
				FormBean rowBean = data.getRowAt(i);
				String preSelectValue = i < classBeans.length ? BeanHelper
						.asString(BeanHelper.getBeanProperty(classBeans[i], attrFieldName, this)) : null;
				// An empty property string becomes null, which leaves the row unselected.
				rowBean.set(field.id, StringUtils.defaultIfEmpty(preSelectValue, null));
			}
		} else if (!StringUtils.isBlank(field.roleId)) {
			processRoleField(data, field, classBeans, context);
		}
	}

	/**
	 * Each row gets the target object's key property values, in getKeyAttributePropertyNames order
	 * and joined by VALUES_SEPARATOR, or null when the row has no instance or the role is unset.
	 */
	@SuppressWarnings("unchecked")
	protected void processRoleField(RowBeanList data, ClassField field, Object[] classBeans, NavigationContext context)
			throws RTXException {
		int length = Math.max(data.size(), classBeans.length);
		AssociationRoleModel roleModel = domainModel.getAssociationRoleModel(field.roleId);
		String roleFieldName = roleModel.getPropertyName();
		ClassModel targetClass = roleModel.getTargetClassModel();
		for (int i = 0; i < length; ++i) {
			FormBean rowBean = data.getRowAt(i);
			Object classBean = i < classBeans.length ? classBeans[i] : null;
			if (classBean == null) {
				rowBean.set(field.id, null);
			} else {
				Object roleObject = BeanHelper.getBeanProperty(classBean, roleFieldName, this);
				if (roleObject == null) {
					rowBean.set(field.id, null);
				} else {
					StringBuffer sb = new StringBuffer();
					for (Iterator<String> k = targetClass.getKeyAttributePropertyNames().iterator(); k.hasNext();) {
						sb.append(BeanHelper.getBeanProperty(roleObject, k.next(), this));
						if (k.hasNext()) {
							sb.append(AbstractFormService.VALUES_SEPARATOR);
						}
					}
					rowBean.set(field.id, sb.toString());
				}
			}
		}
	}

	protected void refreshMultiValueFieldContent(Object formBean, ClassField field, NavigationContext context)
			throws RTXException {
		// Role-bound and unbound fields always use the base item logic.
		if (StringUtils.isBlank(field.attributeId)) {
			super.refreshMultiValueFieldContent(formBean, field, context);
			return;
		}

		for (Iterator iterator = field.slots.iterator(); iterator.hasNext();) {
			Field.Slot slot = (Field.Slot) iterator.next();

			// A request value for any slot of the field hands the item list to the base logic.
			if (context.getRequestContext().containsKey(slot.id)) {
				super.refreshMultiValueFieldContent(formBean, field, context);
				return;
			}
		}

		// When the attribute's XSD type declares enumeration values, they become items whose value
		// and label are the same.
		List<String> enumValues = getEnumerationValues(field);
		if (enumValues != null && !enumValues.isEmpty()) {
			// When not refreshable, the existing items stay untouched and the base logic is not
			// called either.
			if (!isFieldRefreshable(field, context)) {
				return;
			}
			List<ValueBean> items = new ArrayList<ValueBean>();
			for (String enumValue : enumValues) {
				items.add(new ValueBean(enumValue, enumValue));
			}
			BeanHelper.setBeanProperty(formBean, field.id + AbstractFormService.ITEMS_SUFFIX, items.toArray(), this);
		} else {
			super.refreshMultiValueFieldContent(formBean, field, context);
		}
	}

	/**
	 * Returns null when the class has no XSD provider or the attribute or role has no XSD path.
	 */
	private List<String> getEnumerationValues(ClassField field) throws RTXException {
		XsdService xsdService = XsdService.get(this);
		XsdProvider xsdProvider = xsdService.getClassXsdProviderById(classModel.getId());
		if (xsdProvider == null) {
			return null;
		}
		XmlSchemaCollection schemas = xsdProvider.getXmlSchemas();
		// Falls back to the role path when the field has no attribute id.
		XsdPath xsdPath = field.attributeId == null ? xsdService.getAssociationRoleXsdPath(field.roleId)
				: xsdService.getAttributeXsdPath(field.attributeId);
		if (xsdPath == null) {
			return null;
		}

		XmlSchemaType schemaType = XsdHelper.getSchemaType(xsdPath.lastSegment, schemas);
		// The resolved type is cast to a simple type to read its enumeration facets.
		return XsdHelper.getEnumerationValues((XmlSchemaSimpleType) schemaType);
	}

	private Object[] getClassBeans(Object formBean, NavigationContext context) throws RTXException {
		// Cached per component and class for the request, so processFields and other callers share
		// a single load.
		Object[] classBeans = (Object[]) context.get(getId() + "_" + this.classModel.getId(), Scope.REQUEST);
		if (classBeans == null) {
			boolean useBeanStoredKeys = false;
			boolean refreshKeys = false;
			String[] values;
			ClassKey key = ClassKey.of(classModel);
			// Reads one parameter per key attribute, getId() + "." + attribute id, each holding
			// that attribute's values for all rows.
			for (Iterator<AttributeModel> iterator = key.getKeyAttributes().iterator(); iterator.hasNext();) {
				AttributeModel keyAttribute = iterator.next();

				values = BeanHelper
						.asStringArray(context.get(getId() + "." + keyAttribute.getId(), Scope.REQUEST));
				// A redirect value switches to the key string stored on the form bean and ignores
				// the remaining parameters.
				if (isRedirectValue(values)) {
					useBeanStoredKeys = true;
					break;
				}
				refreshKeys |= parameterRefreshRequired(getId() + "." + keyAttribute.getId(), context);
				// A null-parameter value empties the key, so no instances are loaded.
				if (isNullParameterValue(values)) {
					key.clear();
					break;
				}
				key.setAttribute(keyAttribute, values);
			}
			if (useBeanStoredKeys) {
				key = getClassKey(classModel,
						BeanHelper.asString(BeanHelper.getBeanProperty(formBean, getId() + "Keys", this)));
			}
			// When a key parameter changed, the stored key string is rewritten so the later "Key"
			// and "Removed" outputs compare against the newly loaded rows.
			if (refreshKeys) {
				BeanHelper.setBeanProperty(formBean, getId() + "Keys", getCompositeValue(key), this);
			}
			classBeans = getClassBeans(key, context, false);
			// Even an empty result is cached, which stops repeated loading within the request.
			context.set(getId() + "_" + this.classModel.getId(), classBeans, Scope.REQUEST);
		}

		return classBeans;
	}

	/**
	 * Retrieves the class beans based on the specified class key.
	 * 
	 * @param key the class key
	 * @param context the current navigation context
	 * @param fullRefresh {@code true} to initialize the collections of all the
	 *        outgoing roles, not only of the handled ones
	 * @return the beans representing the content of the multiple entry form
	 * @throws RTXException if an error occurs
	 */
	private Object[] getClassBeans(ClassKey key, NavigationContext context, boolean fullRefresh) throws RTXException {
		// One session serves all keys, and bean i belongs to key entry i; the session is closed in
		// the finally block even on failure.
		Object[] beans = new Object[key.size()];
		DataSourceService dataSourceService = DataSourceService.get(classModel.getDataSourceModel(), this);
		DataSource dataSource = dataSourceService.getDataSource();
		DataSourceSession dataSourceSession = null;
		try {
			dataSourceSession = dataSource.openSession();
			for (int i = 0; i < key.size(); ++i) {
				Object classBean = dataSourceSession.get(classModel, key.getKeyAt(i));
				// With Hibernate, collection roles are initialized while the session is open so
				// they can be read after close; unless fullRefresh is set, this is done only for
				// roles bound to fields.
				if (dataSourceSession instanceof HibernateSession) {
					for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
						if (fullRefresh || handledProperties.containsKey(roleModel.getId())) {
							Object target = BeanHelper.getBeanProperty(classBean, roleModel.getPropertyName(), this);
							if (target instanceof Collection) {
								Hibernate.initialize(target);
							}
						}
					}
				}
				beans[i] = classBean;
			}
		} catch (Throwable t) {
			// Any failure during loading, runtime errors included, is wrapped with the class and
			// key for context.
			throw new RTXException(
					"Unable to retrieve bean for domain-class " + classModel.getNameAndId() + " with key " + key, t);
		} finally {
			if (dataSourceSession != null) {
				dataSourceSession.close();
			}
		}
		return beans;
	}

	public Object getFieldValue(FormBean formBean, String fieldName, NavigationContext context) throws RTXException {
		// Returns null when the form bean holds no row list for this component.
		RowBeanList beanArray = (RowBeanList) BeanHelper.getBeanProperty(formBean, getId(), this);
		if (beanArray == null) {
			return null;
		}

		// "entityBeans" yields the rows converted into class beans, or null when the class has no
		// id.
		if ("entityBeans".equals(fieldName)) {
			try {
				if (StringUtils.isBlank(classModel.getId())) {
					return null;
				}
				return computeResultClassBeans(formBean, beanArray, context);
			} catch (Exception e) {
				throw new RTXException("Unable to compute the result class beans", e);
			}
		}

		// Example with key attribute "id": stored keys "1$2$3" and rows keyed 1 and 3 make
		// "idRemoved" return the id value of key 2.
		if (fieldName.endsWith(REMOVED_KEY_OUTPUT_PARAM_SUFFIX)) {
			ClassKey diffKey = getClassKey(classModel, BeanHelper
					.asString(BeanHelper.getBeanProperty(formBean, getId() + KEYS_FIELD_SUFFIX, this)));
			ClassKey key = ClassKey.of(classModel);
			for (FormBean bean : beanArray) {
				key.addFromString(BeanHelper.asString(bean.get(AbstractFormService.KEY_FIELD_ID)));
			}
			diffKey.removeValues(key);
			return diffKey
					.getValues(domainModel.getAttributeModel(StringUtils.removeEnd(fieldName, REMOVED_KEY_OUTPUT_PARAM_SUFFIX)));
		} else if (fieldName.endsWith(KEY_OUTPUT_PARAM_SUFFIX)) {
			// Returns the stored key values of the attribute named before the suffix, whether or
			// not the rows still contain them.
			ClassKey key = getClassKey(classModel, BeanHelper
					.asString(BeanHelper.getBeanProperty(formBean, getId() + KEYS_FIELD_SUFFIX, this)));
			return key
					.getValues(domainModel.getAttributeModel(StringUtils.removeEnd(fieldName, KEY_OUTPUT_PARAM_SUFFIX)));
		}
		return super.getFieldValue(formBean, fieldName, context);
	}

	@SuppressWarnings("rawtypes")
	protected Object[] computeResultClassBeans(FormBean formBean, RowBeanList beanArray, NavigationContext context)
			throws Exception {
		// Builds one new class bean per row; each row's stored key and visible fields decide its
		// content.
		FormValidationSupport validationSupport = getAdapter(FormValidationSupport.class);
		Set<String> keyAttributes = new HashSet<String>(classModel.getKeyAttributeIds());
		Object[] classBeans = new Object[beanArray.size()];
		for (int i = 0; i < classBeans.length; ++i) {
			Set<String> visitedFields = new HashSet<String>();
			Set<String> keyFields = new HashSet<String>();
			FormBean rowBean = beanArray.getRowAt(i);
			Object classBean = ClassBeanConverter.createConvertibleClassBean(classModel, this.handledProperties.values(), getManager());
			for (FormField formField : fields) {
				ClassField field = (ClassField) formField;
				// Hidden fields are skipped and so stay unvisited, which lets their original
				// values be copied back below.
				if (validationSupport != null
						&& !validationSupport.isFieldVisible(field.getId(), formBean.getFormContext())) {
					continue;
				}
				if (field.attributeId != null) {
					// Tracks key attributes that come from visible fields, so the stored row key
					// does not overwrite them.
					if (keyAttributes.contains(field.attributeId)) {
						keyFields.add(field.attributeId);
					}
					Object value = null;
					if (field.isBlobField) {
						// Blob data is read with the row path, for example "form[2]" for the third
						// row.
						value = getBlobData(rowBean, getId() + '[' + i + ']', field.id);
					} else {
						value = BeanHelper.asString(rowBean.get(field.id));
						// The posted string is converted to the attribute's Java type through
						// commons-beanutils converters.
						value = ConvertUtils.convert(value,
								this.domainModel.getAttributeModel(field.attributeId).getJavaType());
					}
					BeanHelper.setBeanProperty(classBean,
							this.domainModel.getAttributeModel(field.attributeId).getPropertyName(), value, this);
					visitedFields.add(field.attributeId);
				} else if (field.roleId != null) {
					visitedFields.add(field.roleId);
					String keyValue = BeanHelper.asString(rowBean.get(field.id));
					// A blank role value leaves the role unconnected; otherwise a target bean
					// carrying only its key properties is connected.
					if (!StringUtils.isBlank(keyValue)) {
						ClassModel targetClass = domainModel.getAssociationRoleModel(field.roleId).getTargetClassModel();
						ClassKey key = getClassKey(targetClass, keyValue);
						Object targetBean = targetClass.getBeanClass().newInstance();
						key.writeToBean(targetBean);
						BeanHelper.connect(classBean, targetBean, domainModel.getAssociationRoleModel(field.roleId).getPropertyName(), this);
					}
				}
			}
			// Parses the row's hidden key column, which was filled by processKeyField.
			ClassKey key = getClassKey(classModel, BeanHelper.asString(rowBean.get(AbstractFormService.KEY_FIELD_ID)));
			// The stored key is written onto the bean only when no key attribute was edited, so
			// posted key values win.
			if (keyFields.isEmpty()) {
				key.writeToBean(classBean);
			}
			// For an existing row the stored instance is loaded again, and modifiable attributes
			// not set from the form are copied from it.
			if (!key.isEmpty()) {
				Object[] originalBeans = getClassBeans(key, context, false);
				if (!ArrayUtils.isEmpty(originalBeans)) {
					for (AttributeModel attribute : classModel.getAttributes()) {
						if (!visitedFields.contains(attribute.getId()) && attribute.isModifiable()) {
							Object value = BeanHelper.getBeanProperty(originalBeans[0], attribute.getPropertyName(), this);
							BeanHelper.setBeanProperty(classBean, attribute.getPropertyName(), value, this);
						}
					}
					for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
						// Bound, non-derived roles whose fields were hidden are rebuilt from the
						// stored instance as key-only target beans, so the output does not lose
						// those links.
						if (this.handledProperties.containsKey(roleModel.getId())
								&& (!visitedFields.contains(roleModel.getId())) && !roleModel.isDerived()) {
							ClassModel targetClass = roleModel.getTargetClassModel();
							Object originalTargetBean = BeanHelper.getBeanProperty(originalBeans[0], roleModel.getPropertyName(),
									this);
							// A collection role yields one key-only target bean per element; a
							// single-valued role yields one.
							if (originalTargetBean instanceof Collection) {
								for (Iterator it = ((Collection) originalTargetBean).iterator(); it.hasNext();) {
									ClassKey targetKey = ClassKey.of(targetClass).addFrom(it.next());
									Object targetBean = targetClass.getBeanClass().newInstance();
									targetKey.writeToBean(targetBean);
									BeanHelper.connect(classBean, targetBean, roleModel.getPropertyName(), this);
								}
							} else {
								ClassKey targetKey = ClassKey.of(targetClass).addFrom(originalTargetBean);
								Object targetBean = targetClass.getBeanClass().newInstance();
								targetKey.writeToBean(targetBean);
								BeanHelper.connect(classBean, targetBean, roleModel.getPropertyName(), this);
							}
						}
					}
				}
			}
			classBeans[i] = classBean;
		}
		return classBeans;
	}

	/**
	 * A blank string gives an empty key; otherwise each part is added in order, and because
	 * StringUtils.split merges adjacent separators, "1$$2" adds just "1" and "2".
	 */
	private ClassKey getClassKey(ClassModel classModel, String compositeKey) {
		ClassKey key = ClassKey.of(classModel);
		if (StringUtils.isBlank(compositeKey)) {
			return key;
		}
		for (String value : StringUtils.split(compositeKey, "$")) {
			key.add(value);
		}
		return key;
	}

	/**
	 * Joins the string value of each key entry with "$", the inverse of getClassKey; an empty key
	 * gives an empty string.
	 */
	private Object getCompositeValue(ClassKey key) {
		Object[] values = new Object[key.size()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = key.getStringValue(i);
		}
		return StringUtils.join(values, "$");
	}

}
