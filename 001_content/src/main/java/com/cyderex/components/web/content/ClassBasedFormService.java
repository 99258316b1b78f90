/*
 * Connects a configured form to one domain class, where each field may be bound to an attribute or
 * to an association role of that class. On refresh, execute and executePartial load the entity:
 * its key comes from the request parameters or from the key string stored in the form bean. They
 * cache the entity in request scope and copy its property values into the bound form fields. For
 * the "entityBean" output, getFieldValue builds a new class bean from the visible form values and
 * fills the remaining modifiable attributes and handled roles from the stored entity. Outputs
 * named "key.<attributeId>" return one part of the stored composite key.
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
 * Form action service for class based field and entities.
 * 
 */
public class ClassBasedFormService extends FormService {

    /**
     * Form field that can be bound to a domain attribute or to an association role. Later code
     * treats a null id as "not bound" and checks attributeId before roleId.
     */
    public static class ClassField extends Field {

        public final String attributeId;

        public final String roleId;

        ClassField(Element fieldElement, FormAwareService service) throws RTXException {
            super(fieldElement, service);
            // An empty descriptor value becomes null, so an absent "@attributeId" or "@roleId"
            // reads as unbound rather than as an empty id.
            this.attributeId = StringUtils.defaultIfEmpty(fieldElement.valueOf("@attributeId"), null);
            this.roleId = StringUtils.defaultIfEmpty(fieldElement.valueOf("@roleId"), null);
        }
    }

    /**
     * Output parameters with this prefix ask for one key part: for "key.A1", the text after the
     * first '.' gives the attribute id "A1".
     */
    private static final String KEY_OUTPUT_PARAM_PREFIX = "key.";
    /**
     * The composite key of the current entity is kept in the form bean under the service id plus
     * this suffix, e.g. "orderKey" for a service with id "order".
     */
    private static final String KEY_FIELD_SUFFIX = "Key";
    private final ClassModel classModel;
    private final DomainModel domainModel;
    /**
     * Maps each bound attribute or role id to its bean property name. Its values shape the bean
     * made in computeResultClassBean. Its keys decide which role collections are initialized and
     * which roles are copied from the stored entity.
     */
    private final Map<String, String> handledProperties;

    /**
     * Constructs a form service of the specified id within the given manager and using the
     * provided configuration descriptor.
     * 
     * @param id the ID of this service
     * @param rtx the rtx manager
     * @param descr the configuration descriptor
     * @throws RTXException if something goes wrong
     */
    public ClassBasedFormService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        domainModel = getManager().getModelService().getDomainModel();
        // The domain class is looked up by the value of the descriptor's "Class" child.
        classModel = domainModel.getClassModel(DescriptorHelper.getChildValue(descr, "Class", true, this));
        Map<String, String> tempHandledProperties = new HashMap<String, String>();
        for (FormField field : fields) {
            if (field instanceof ClassField) {
                // A field carrying both ids is registered by its attribute only, which matches the
                // attribute-first order used when refreshing and building beans.
                if (((ClassField) field).attributeId != null) {
                    String attrId = ((ClassField) field).attributeId;
                    tempHandledProperties.put(attrId, domainModel.getAttributeModel(attrId).getPropertyName());
                } else if (((ClassField) field).roleId != null) {
                    String roleId = ((ClassField) field).roleId;
                    tempHandledProperties.put(roleId, domainModel.getAssociationRoleModel(roleId).getPropertyName());
                }
            }
        }
        // The finished map is wrapped unmodifiable, so no request can alter it after construction.
        this.handledProperties = Collections.unmodifiableMap(tempHandledProperties);
    }
    
    /**
     * The casts to ClassField in execute, executePartial and computeResultClassBean rely on fields
     * being created through this factory.
     */
    @Override
    protected Field createField(Element fieldElement) throws RTXException {
        return new ClassField(fieldElement, this);
    }

    /**
     * Answers output parameters. "entityBean" yields null here, "key.*" parameters yield one part
     * of the stored key, and everything else goes to the superclass.
     */
    @Override
    public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
        // the class bean is not computed here; it is built on demand by getFieldValue

        if ("entityBean".equals(outputParamName)) {
            return null;
        } else if (outputParamName.startsWith(KEY_OUTPUT_PARAM_PREFIX)) {
            // The partial refresh runs first because getClassBean may rewrite the stored key
            // property when a key parameter changed, and the value below must reflect that new
            // key.
            executePartial(context, outputParamName);
            Object formBean = getFormBean(context);
            ClassKey key = getClassKey(classModel, BeanHelper.asString(BeanHelper.getBeanProperty(formBean, getId()
                    + KEY_FIELD_SUFFIX, this)));
            // The attribute id is the text after the first '.', so "key.A1" reads the key value of
            // attribute "A1".
            return key.get(domainModel.getAttributeModel(StringUtils.substringAfter(outputParamName, ".")));
        } else {
            return super.computeParameterValue(outputParamName, context);
        }
    }

    /**
     * Refreshes every field from the cached class bean, dispatching on the field type. Selection
     * and multi-selection fields also get their item lists refreshed even when their value is not
     * refreshable. Every field is then normalized with XSD fixed or default values.
     */
    @Override
    public Object execute(NavigationContext context) throws RTXException {
        // the execute hook is triggered when the component is refreshed.
        // This means that at this point we have to fetch the class bean,
        // which is cached in the request scope, and refresh the fields from it.
        if (context.getBoolean("com.cyderex.rtx.RESTORE_CONTEXT", Scope.REQUEST)) {
            // While the request restores a previous context, fields keep their restored values.
            return null;
        }
        FormBean formBean = getFormBean(context);
        if (formBean != null) {
            // Loaded once before the loop, so all fields read the same entity. The result may be
            // null when the key is incomplete.
            Object classBean = getClassBean(formBean, context);
            for (Iterator<FormField> iter = fields.iterator(); iter.hasNext();) {
                // Every field is cast without a check, so all fields must be ClassField instances.
                ClassField field = (ClassField) iter.next();
                if ("Field".equals(field.fieldType)) {
                    if (isFieldRefreshable(field, context)) {
                        refreshField(formBean, field, classBean, context);
                    }
                } else if ("SelectionField".equals(field.fieldType)) {
                    if (isFieldRefreshable(field, context)) {
                        refreshSelectionField(formBean, field, classBean, context);
                    }
                    // Runs even when the value was preserved; the enumeration path inside checks
                    // refreshability on its own.
                    refreshMultiValueFieldContent(formBean, field, context);
                } else if ("MultiSelectionField".equals(field.fieldType)) {
                    if (isFieldRefreshable(field, context)) {
                        refreshMultiSelectionField(formBean, field, classBean, context);
                    }
                    refreshMultiValueFieldContent(formBean, field, context);
                }
                // Applied to every field type here, whereas executePartial normalizes only plain
                // "Field" fields.
                normalizeSimpleFieldValue(formBean, field);
            }
        }
        return null;
    }

    /**
     * Refreshes only the field whose id equals the output parameter name. getClassBean still runs
     * when no field matches, so the stored key can be updated even for "key.*" requests.
     */
    @Override
    protected void executePartial(NavigationContext context, String outputParamName) throws RTXException {
        // Only the field bound to the requested output parameter is refreshed.
        if (context.getBoolean("com.cyderex.rtx.RESTORE_CONTEXT", Scope.REQUEST)) {
            return;
        }
        FormBean formBean = getFormBean(context);
        if (formBean != null) {
            Object classBean = getClassBean(formBean, context);
            // No field matches an output name such as "key.A1" unless a field carries that id, in
            // which case nothing further happens.
            ClassField field = (ClassField) fieldMap.get(outputParamName);
            if (field != null) {
                if (isFieldRefreshable(field, context)) {
                    if ("Field".equals(field.fieldType)) {
                        refreshField(formBean, field, classBean, context);
                    } else if ("SelectionField".equals(field.fieldType)) {
                        refreshSelectionField(formBean, field, classBean, context);
                    } else if ("MultiSelectionField".equals(field.fieldType)) {
                        refreshMultiSelectionField(formBean, field, classBean, context);
                    }
                }
                // Normalization runs whether or not the value was refreshed, so fixed and default
                // XSD values apply to preserved values too.
                if ("Field".equals(field.fieldType)) {
                    // Perform defaulting & fixing
                    normalizeSimpleFieldValue(formBean, field);
                }
            }
        }
    }

    @Override
    protected boolean isFieldRefreshable(Field field, NavigationContext context) {
        // STATUS_REFRESHABLE always refreshes and STATUS_PRESERVED never does. Any other status is
        // decided by the key parameters below.
        int status = getFieldStatus(field, context);
        if (status == Field.STATUS_REFRESHABLE) {
            return true;
        } else if (status == Field.STATUS_PRESERVED) {
            return false;
        } else {
            // Fields without an attribute or role binding stay unrefreshed under the undecided
            // status.
            boolean refreshable = false;
            if (field instanceof ClassField && (((ClassField) field).attributeId != null || ((ClassField) field).roleId != null)) {
                // For a service "f" on a class with key attributes A and B, parameters "f.A" and
                // "f.B" are checked. A redirect value in any of them returns false at once;
                // otherwise one changed parameter is enough.
                for (AttributeModel keyAttribute : classModel.getKeyAttributes()) {
                    String keyParameter = getId() + "." + keyAttribute.getId();
                    if (isRedirectValue(context.get(keyParameter, Scope.REQUEST))) {
                        return false;
                    }
                    if (parameterRefreshRequired(keyParameter, context)) {
                        refreshable = true;
                    }
                }
                return refreshable;
            } else {
                return refreshable;
            }
        }
    }

    /**
     * After the superclass step, applies XSD constraints of the bound attribute. A fixed value
     * always overwrites the form value. A default value fills in only when the value is null or an
     * empty string. For example, fixed "EUR" replaces a typed "USD".
     */
    @Override
    protected void normalizeSimpleFieldValue(Object formBean, Field field) throws RTXException {
        super.normalizeSimpleFieldValue(formBean, field);

        if (!(field instanceof ClassField)) {
            return;
        }

        // Role-bound and unbound fields have no attribute schema, and blob fields hold file
        // properties rather than strings, so both are skipped.
        if (!(((ClassField) field).attributeId != null) || field.isBlobField) {
            return;
        }
        XsdService xsdService = XsdService.get(this);
        XsdPath xsdPath = xsdService.getAttributeXsdPath(((ClassField) field).attributeId);
        if (xsdPath == null || xsdPath.isEmpty()) {
            return;
        }

        // Only the last segment of the attribute's XSD path carries the fixed and default facets
        // read here.
        XmlSchemaObject xmlSchemaObject = xsdPath.lastSegment;
        String fixedValue = XsdHelper.getFixedValue(xmlSchemaObject);
        String defaultValue = XsdHelper.getDefaultValue(xmlSchemaObject);
        if (!StringUtils.isBlank(fixedValue)) {
            BeanHelper.setBeanProperty(formBean, field.id, fixedValue, this);
        } else if (!StringUtils.isBlank(defaultValue)
                && BeanHelper.isNullOrEmptyString(BeanHelper.getBeanProperty(formBean, field.id, this))) {
            BeanHelper.setBeanProperty(formBean, field.id, defaultValue, this);
        }
    }

    /**
     * Copies one attribute value from the class bean into the form. The superclass handles the
     * field when it has no attribute binding, when no entity was loaded, or when the request
     * carries a value for any of its slots, so submitted input wins over stored data.
     */
    protected void refreshField(FormBean formBean, ClassField field, Object classBean, NavigationContext context) throws RTXException {
        if (StringUtils.isBlank(field.attributeId) || classBean == null) {
            super.refreshField(formBean, field, context);
            return;
        }
        for (Field.Slot slot : field.slots) {
            if (context.getRequestContext().containsKey(slot.id)) {
                super.refreshField(formBean, field, context);
                return;
            }
        }
        // For each field, the corresponding attribute property value is
        // retrieved
        // from the class bean
        String attrFieldName = this.domainModel.getAttributeModel(field.attributeId).getPropertyName();
        // The property is read through its model property name, not the field id, and turned into
        // a string before the blank check below.
        String newValue = BeanHelper.asString(BeanHelper.getBeanProperty(classBean, attrFieldName, this));

        if (!StringUtils.isBlank(newValue)) {
            // The retrieved value is set in the bean.
            if (field.isBlobField) {
                // A stored value such as "x?field=a.photo" that already refers to this field (id
                // "photo") leaves the file property alone. Any other value replaces the preload.
                if ((newValue.indexOf("?field=") == -1) || !field.id.equals(StringUtils.substringAfterLast(newValue, "."))) {
                    FileProperty fileProperty = (FileProperty) formBean.get(field.id);
                    // The uploaded file is cleared first so the preloaded stored blob is not
                    // shadowed by an earlier upload.
                    fileProperty.setFile(null);
                    fileProperty.setPreload(Blobs.of(newValue, getManager()));
                }
            } else {
                BeanHelper.setBeanProperty(formBean, field.id, newValue, this);
            }
        } else {
            // A blank stored value empties the field: blob fields reset their file property, other
            // fields get null.
            if (field.isBlobField) {
                ((FileProperty) formBean.get(field.id)).reset();
            } else {
                BeanHelper.setBeanProperty(formBean, field.id, null, this);
            }
        }
    }

    /**
     * Preselects a single-choice field from the class bean. The superclass handles the field when
     * it is unbound, when the request carries a "_presel" parameter for it or for any of its
     * output slots in split mode, or when no entity was loaded.
     */
    private void refreshSelectionField(FormBean formBean, ClassField field, Object classBean, NavigationContext context) throws RTXException {
        // Since && binds tighter than ||, this reads as (both ids blank) or preselection present
        // or no bean.
        if (StringUtils.isBlank(field.attributeId) && StringUtils.isBlank(field.roleId) || context.getRequestContext().containsKey(field.id + "_presel")
                || classBean == null) {
            super.refreshSelectionField(formBean, field, context);
            return;
        }
        if (field.splitOutput) {
            for (Field.Slot slot : field.outputSlots) {
                if (context.getRequestContext().containsKey(slot.id + "_presel")) {
                    super.refreshSelectionField(formBean, field, context);
                    return;
                }
            }
        } else {
            if (context.getRequestContext().containsKey(field.id + "_presel")) {
                super.refreshSelectionField(formBean, field, context);
                return;
            }
        }
        // An attribute takes precedence over a role. An empty attribute value is stored as null,
        // so no choice appears selected.
        if (!StringUtils.isBlank(field.attributeId)) {
            String attrFieldName = this.domainModel.getAttributeModel(field.attributeId).getPropertyName();
            String preSelectValue = BeanHelper.asString(BeanHelper.getBeanProperty(classBean, attrFieldName, this));
            BeanHelper.setBeanProperty(formBean, field.id, StringUtils.defaultIfEmpty(preSelectValue, null), this);
        } else if (!StringUtils.isBlank(field.roleId)) {
            refreshRoleField(formBean, field, classBean, context);
        }
    }

    /**
     * Multi-selection is only class-driven for role-bound fields; attribute-bound ones go to the
     * superclass. Preselection parameters for the field or its output slots in split mode also
     * defer to the superclass. Every other path ends in refreshRoleField.
     */
    private void refreshMultiSelectionField(Object formBean, ClassField field, Object classBean, NavigationContext context) throws RTXException {
        if (StringUtils.isBlank(field.roleId) || context.getRequestContext().containsKey(field.id + "_presel") || classBean == null) {
            super.refreshMultiSelectionField(formBean, field, context);
            return;
        }
        if (field.splitOutput) {
            for (Field.Slot slot : field.outputSlots) {
                if (context.getRequestContext().containsKey(slot.id + "_presel")) {
                    super.refreshMultiSelectionField(formBean, field, context);
                    return;
                }
            }
            refreshRoleField(formBean, field, classBean, context);
            return;
        } else {
            if (context.getRequestContext().containsKey(field.id + "_presel")) {
                super.refreshMultiSelectionField(formBean, field, context);
                return;
            }
            refreshRoleField(formBean, field, classBean, context);
            return;
        }
    }

    /**
     * Converts the entity's targets for one role into choice strings. Each target becomes its key
     * property values joined by VALUES_SEPARATOR in key-attribute order: key values 7 and "X" give
     * "7", the separator, then "X". Multi-selection fields receive one string per target; single
     * selections receive the first target only.
     */
    protected void refreshRoleField(Object formBean, ClassField field, Object classBean, NavigationContext context) throws RTXException {
        AssociationRoleModel roleModel = domainModel.getAssociationRoleModel(field.roleId);
        String roleFieldName = roleModel.getPropertyName();
        ClassModel targetClass = roleModel.getTargetClassModel();
        Object roleObject = BeanHelper.getBeanProperty(classBean, roleFieldName, this);
        // A role with no target clears the selection.
        if (roleObject == null) {
            BeanHelper.setBeanProperty(formBean, field.id, null, this);
            return;
        }
        Object[] targetValues = null;
        // Collection-valued roles were initialized in getClassBean while the session was open, but
        // only for handled roles, which this field's role is.
        if (roleObject instanceof Collection) {
            targetValues = ((Collection<?>) roleObject).toArray();
        } else {
            targetValues = BeanHelper.asObjectArray(roleObject);
        }
        if ("MultiSelectionField".equals(field.fieldType)) {
            // The array is reused: each target object is replaced in place by its choice string
            // before the conversion to a string array.
            for (int i = 0; i < targetValues.length; i++) {
                // The key property values of each target are converted into
                // the choice format
                StringBuffer sb = new StringBuffer();
                for (Iterator<?> e = targetClass.getKeyAttributePropertyNames().iterator(); e.hasNext();) {
                    sb.append(BeanHelper.getBeanProperty(targetValues[i], (String) e.next(), this));
                    if (e.hasNext()) {
                        sb.append(VALUES_SEPARATOR);
                    }
                }
                targetValues[i] = sb.toString();
            }
            BeanHelper.setBeanProperty(formBean, field.id, BeanHelper.asStringArray(targetValues), this);
        } else if (targetValues.length == 0) {
            // A to-many role without targets clears a single selection, as a missing one does.
            BeanHelper.setBeanProperty(formBean, field.id, null, this);
        } else {
            // Only the first target is used; any further targets of a to-many role are not
            // reflected in a single selection.
            StringBuffer sb = new StringBuffer();
            for (Iterator<?> i = targetClass.getKeyAttributePropertyNames().iterator(); i.hasNext();) {
                sb.append(BeanHelper.getBeanProperty(targetValues[0], (String) i.next(), this));
                if (i.hasNext()) {
                    sb.append(VALUES_SEPARATOR);
                }
            }
            BeanHelper.setBeanProperty(formBean, field.id, sb.toString(), this);
        }
    }

    /**
     * Fills a bound field's choice list from the XSD enumeration of its attribute or role. The
     * superclass builds the list when the field is unbound, when any slot has a request value, or
     * when no enumeration exists.
     */
    protected void refreshMultiValueFieldContent(Object formBean, ClassField field, NavigationContext context) throws RTXException {
        if (field.attributeId == null && field.roleId == null) {
            super.refreshMultiValueFieldContent(formBean, field, context);
            return;
        }
        for (Field.Slot slot : field.slots) {
            if (context.getRequestContext().containsKey(slot.id)) {
                super.refreshMultiValueFieldContent(formBean, field, context);
                return;
            }
        }
        List<String> enumValues = getEnumerationValues(field);
        if (enumValues != null && !enumValues.isEmpty()) {
            // If the field is not refreshable, the existing item list is kept and the superclass
            // is not consulted.
            if (!isFieldRefreshable(field, context)) {
                return;
            }
            // Each enumeration value serves as both value and label, and the items are stored
            // under the field id plus ITEMS_SUFFIX.
            List<ValueBean> items = new ArrayList<ValueBean>();
            for (String enumValue : enumValues) {
                items.add(new ValueBean(enumValue, enumValue));
            }
            BeanHelper.setBeanProperty(formBean, field.id + ITEMS_SUFFIX, items.toArray(), this);
        } else {
            super.refreshMultiValueFieldContent(formBean, field, context);
        }
    }

    /**
     * Returns null when no XSD provider is loaded for the class or when the field's XSD path is
     * missing. The attribute path is used when an attribute id is set, otherwise the role path.
     * The cast assumes the resolved type is a simple type.
     */
    private List<String> getEnumerationValues(ClassField field) throws RTXException {
        XsdService xsdService = XsdService.get(this);
        XsdProvider xsdProvider = xsdService.getClassXsdProviderById(classModel.getId());
        if (xsdProvider == null) {
            // XSD is not loaded
            return null;
        }
        XmlSchemaCollection schemas = xsdProvider.getXmlSchemas();
        XsdPath xsdPath = field.attributeId == null ? xsdService.getAssociationRoleXsdPath(field.roleId) : xsdService.getAttributeXsdPath(field.attributeId);
        if (xsdPath == null) {
            return null;
        }
        XmlSchemaType schemaType = XsdHelper.getSchemaType(xsdPath.lastSegment, schemas);
        return XsdHelper.getEnumerationValues((XmlSchemaSimpleType) schemaType);
    }

    /**
     * Returns the entity for the current request, cached under the service id, "_" and the class
     * id, e.g. "f_C1". On a miss, it builds the key from the request parameters "f.<attributeId>".
     * A redirect value in any of them switches to the key stored in the form bean. A null value
     * clears the key, so no entity is loaded. A null result is cached but not served from the
     * cache, so the lookup repeats.
     */
    private Object getClassBean(Object formBean, NavigationContext context) throws RTXException {
        Object classBean = context.get(getId() + "_" + classModel.getId(), Scope.REQUEST);
        if (classBean != null) {
            return classBean;
        }
        boolean useBeanStoredKey = false;
        boolean refreshKey = false;
        ClassKey key = ClassKey.of(classModel);
        for (AttributeModel keyAttribute : key.getKeyAttributes()) {
            // Each key value is retrieved from the context
            String keyValue = BeanHelper.asString(context.get(getId() + "." + keyAttribute.getId(), Scope.REQUEST));
            // if a parameter has redirect value, we use the previous key values
            // in the
            // bean
            if (isRedirectValue(keyValue)) {
                useBeanStoredKey = true;
                break;
            }
            // Computed before the null check, so a key parameter that changed to null still writes
            // the cleared key into the form bean.
            refreshKey |= parameterRefreshRequired(getId() + "." + keyAttribute.getId(), context);
            if (isNullParameterValue(keyValue)) {
                // a null key value disables bean refreshing
                key.clear();
                break;
            } else {
                // For key attributes A and B with "f.A"="1" and "f.B"="2", the key becomes (1, 2);
                // stopping at a null value leaves it cleared and invalid.
                key.setAttribute(keyAttribute, keyValue);
            }
        }
        if (useBeanStoredKey) {
            key = getClassKey(classModel, BeanHelper.asString(BeanHelper.getBeanProperty(formBean, getId() + KEY_FIELD_SUFFIX, this)));
        }
        if (refreshKey) {
            // The stored key string is what "key.*" outputs and computeResultClassBean later read
            // back.
            BeanHelper.setBeanProperty(formBean, getId() + KEY_FIELD_SUFFIX, key.getStringValue(), this);
        }
        classBean = getClassBean(key, context, /* fullRefresh= */false);
        context.set(getId() + "_" + classModel.getId(), classBean, Scope.REQUEST);
        return classBean;
    }

    /**
     * Loads the entity for a valid key in a fresh data-source session, closed in finally. For
     * Hibernate sessions, collection-valued outgoing roles are initialized before closing, because
     * lazy collections cannot be read after the session ends. Without fullRefresh, only roles in
     * handledProperties are loaded, and both callers here pass false. Any failure is wrapped with
     * the class name and key.
     */
    private Object getClassBean(ClassKey key, NavigationContext context, boolean fullRefresh) throws RTXException {
        if (!ClassKey.isValid(key)) {
            return null;
        }
        DataSourceService dataSourceService = DataSourceService.get(classModel.getDataSourceModel(), this);
        DataSource dataSource = dataSourceService.getDataSource();
        DataSourceSession dataSourceSession = null;
        try {
            dataSourceSession = dataSource.openSession();
            Object classBean = dataSourceSession.get(classModel, key);
            if (dataSourceSession instanceof HibernateSession) {
                for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
                    if (!fullRefresh && !handledProperties.containsKey(roleModel.getId())) {
                        continue;
                    }
                    Object target = BeanHelper.getBeanProperty(classBean, roleModel.getPropertyName(), this);
                    if (target instanceof Collection) {
                        Hibernate.initialize(target); // initialize the cursor
                    }
                }
            }
            return classBean;
        } catch (Throwable t) {
            throw new RTXException("Unable to retrieve bean for domain-class " + classModel.getNameAndId() + " with key " + key, t);
        } finally {
            if (dataSourceSession != null) {
                dataSourceSession.close();
            }
        }
    }

    /**
     * "entityBean" returns a bean built from the form, or null without a class model. Unlike
     * computeParameterValue, "key.*" reads the stored key directly, without a partial refresh.
     */
    @Override
    public Object getFieldValue(FormBean formBean, String fieldName, NavigationContext context) throws RTXException {
        if ("entityBean".equals(fieldName)) {
            try {
                if (classModel == null) {
                    return null;
                }
                return computeResultClassBean(formBean, context);
            } catch (Exception e) {
                throw new RTXException("Unable to compute the class bean", e);
            }
        } else if (fieldName.startsWith(KEY_OUTPUT_PARAM_PREFIX)) {
            ClassKey key = getClassKey(classModel, BeanHelper.asString(BeanHelper.getBeanProperty(formBean, getId() + KEY_FIELD_SUFFIX, this)));
            // retrieve the value of the requested key attribute; as in computeParameterValue, the
            // text after the first '.' is an attribute id.
            return key.get(domainModel.getAttributeModel(StringUtils.substringAfter(fieldName, ".")));
        } else {
            return super.getFieldValue(formBean, fieldName, context);
        }
    }

    protected Object computeResultClassBean(FormBean formBean, NavigationContext context) throws Exception {
        // When the validation adapter exists, fields hidden in the current form context are
        // skipped entirely, so their values neither reach the new bean nor block copying from the
        // stored entity.
        FormValidationSupport validationSupport = getAdapter(FormValidationSupport.class);
        // create the return bean
        Object classBean = ClassBeanConverter.createConvertibleClassBean(classModel, handledProperties.values(), getManager());
        // fill attributes and tracking set of fields attributes, keys and roles
        final Set<String> keyFields = new HashSet<String>();
        // Ids of visible attributes and roles whose values came from the form; the stored entity
        // fills only what is absent here.
        final Set<String> visitedFields = new HashSet<String>();

        // tracking keys attributes
        // convert values and set them to the return bean
        final Set<String> keyAttributes = new HashSet<String>(classModel.getKeyAttributeIds());

        for (Iterator<?> iterator = fields.iterator(); iterator.hasNext();) {

            ClassField field = (ClassField) iterator.next();

            // use only visible fields
            if (validationSupport != null && !validationSupport.isFieldVisible(field.getId(), formBean.getFormContext())) {
                continue;
            }

            // Blob fields pass their blob data unchanged; other values are read as strings and
            // converted to the attribute's Java type before being set.
            if (field.attributeId != null) {// attributes

                // add attribute to keyfields, if key attribute
                if (keyAttributes.contains(field.attributeId)) {
                    keyFields.add(field.attributeId);
                }

                Object value = null;
                if (field.isBlobField) {
                    value = getBlobData(formBean, field.id);
                } else {
                    // retrieve value
                    value = BeanHelper.asString(BeanHelper.getBeanProperty(formBean, field.id, this));
                    // convert value
                    value = ConvertUtils.convert(value, domainModel.getAttributeModel(field.attributeId).getJavaType());
                }
                // set value
                BeanHelper.setBeanProperty(classBean, domainModel.getAttributeModel(field.attributeId).getPropertyName(), value, this);

                // track field
                visitedFields.add(field.attributeId);

            } else if (field.roleId != null) {// roles

                // track role
                visitedFields.add(field.roleId);

                // retrieve values
                String[] values = BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean, field.id, this));
                // Each non-blank selected key string becomes a new target bean holding only its
                // key, connected through the role property; blank entries are ignored.
                if (!ArrayUtils.isEmpty(values)) {
                    // retrieve target class model
                    ClassModel targetClass = domainModel.getAssociationRoleModel(field.roleId).getTargetClassModel();
                    // convert values
                    for (int i = 0; i < values.length; i++) {
                        String keyValue = values[i];
                        // newInstance requires the target bean class to have an accessible
                        // no-argument constructor.
                        if (!StringUtils.isBlank(keyValue)) {
                            // create key
                            ClassKey key = getClassKey(targetClass, keyValue);
                            // create target bean
                            Object targetBean = targetClass.getBeanClass().newInstance();
                            // copy key to target bean
                            key.writeToBean(targetBean);
                            // set target bean to bean attribute

                            BeanHelper.connect(classBean, targetBean, domainModel.getAssociationRoleModel(field.roleId).getPropertyName(), this);
                        }
                    }
                }
            }
        }

        // if no key fields, just fill keys (stored in the formbean)
        ClassKey key = getClassKey(classModel, BeanHelper.asString(BeanHelper.getBeanProperty(formBean, getId() + KEY_FIELD_SUFFIX, this)));
        // When no key attribute was visible, the stored key string supplies the key; otherwise the
        // form's key values stay. In both cases the stored key is still used to load the entity
        // below.
        if (keyFields.isEmpty()) {
            key.writeToBean(classBean);
        }

        // If at least part of the primary key is specified, the bean is
        // retrieved
        if (!key.isEmpty()) {
            // retrieve the class bean (orginal bean)
            Object originalBean = getClassBean(key, context, false);
            // The loaded entity is only a source of values; the newly built bean is what gets
            // returned, whether or not the entity exists.
            if (originalBean != null) {

                // fill all other not filled fields' attributes with original bean
                // values
                for (AttributeModel attribute : classModel.getAttributes()) {
                    // Only modifiable attributes that no visible field set are copied over.
                    if (!visitedFields.contains(attribute.getId()) && attribute.isModifiable()) {
                        // retrieve value from bean
                        Object value = BeanHelper.getBeanProperty(originalBean, attribute.getPropertyName(), this);
                        // set value to return bean
                        BeanHelper.setBeanProperty(classBean, attribute.getPropertyName(), value, this);
                    }
                }

                // fill all not filled non derived roles (not derived) with original
                // bean value
                for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
                    // Roles outside handledProperties are skipped; their collections were not
                    // initialized in getClassBean.
                    if (!handledProperties.containsKey(roleModel.getId()) || visitedFields.contains(roleModel.getId()) || roleModel.isDerived()) {
                        continue;
                    }

                    // target class
                    ClassModel targetClass = roleModel.getTargetClassModel();

                    // get target bean/set
                    Object originalTargetBean = BeanHelper.getBeanProperty(originalBean, roleModel.getPropertyName(), this);

                    if (originalTargetBean instanceof Collection) {

                        // set chained list of beans
                        for (Iterator<?> iterator = ((Collection<?>) originalTargetBean).iterator(); iterator.hasNext();) {

                            // Each existing target is reduced to a new bean carrying only its key,
                            // as with roles set from the form.
                            Object targetObject = iterator.next();
                            // create key and copy value from property bean
                            ClassKey targetKey = ClassKey.of(targetClass).addFrom(targetObject);
                            // create target bean
                            Object targetBean = targetClass.getBeanClass().newInstance();
                            // fill target bean with key
                            targetKey.writeToBean(targetBean);
                            // connect
                            BeanHelper.connect(classBean, targetBean, roleModel.getPropertyName(), this);
                        }
                    } else {

                        // create key and copy value from property bean
                        ClassKey targetKey = ClassKey.of(targetClass).addFrom(originalTargetBean);
                        // create target bean
                        Object targetBean = targetClass.getBeanClass().newInstance();
                        // fill target bean with key
                        targetKey.writeToBean(targetBean);
                        // connect
                        BeanHelper.connect(classBean, targetBean, roleModel.getPropertyName(), this);
                    }
                }
                // return original bean filled for all not filled values
                return classBean;
            }
        }
        // original bean not found return bean filled with expressed value
        return classBean;
    }
    
    /**
     * Parses a composite key string for the given class, which may be a role's target class rather
     * than this service's class.
     */
    private ClassKey getClassKey(ClassModel classModel, String compositeValue) {
        return ClassKey.of(classModel).setFromString(compositeValue);
    }

}
