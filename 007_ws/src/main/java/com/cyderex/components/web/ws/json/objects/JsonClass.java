/*
 * Wraps one class instance for the JSON web service. The constructor copies the bean's readable
 * attributes and outgoing roles into a ClassData of pending parts. JsonAttribute and
 * JsonAssociationRole properties, built on first use, read and write through getClassPartValue and
 * setClassPartValue. Reads prefer a pending part and otherwise fall back to the persistent bean,
 * which is loaded by key through the XsdClassPersister. save updates the object under a valid key,
 * or creates a new object and takes its key.
 */
package com.cyderex.components.web.ws.json.objects;

import com.cyderex.components.web.ws.xsd.objects.XsdClassPersister;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonProperty;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ClassBeanConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JsonClass implements IJsonObject {

    private final ClassModel classModel;
    private final XsdClassPersister classPersister;
    private final MappingType mappingType;

    /**
     * Identity of the instance; while ClassKey.isValid rejects it, save creates a new object
     * instead of updating.
     */
    private ClassKey classKey;
    /**
     * Pending parts that save writes; setClassPartValue adds to it and getClassPartValue checks it
     * first.
     */
    private ClassData classData;

    /**
     * Both collections stay null until initProperties runs; getProperties and getProperty call it
     * first.
     */
    private List<IJsonProperty> properties;
    private Map<String, IJsonProperty> propertiesByName;
    
    /**
     * Cached persistent bean, filled by getPersistentBean, by save on create, or by
     * setEntityObject.
     */
    private Object bean;
    
    private final Service service;

    public JsonClass(ClassModel classModel, ClassKey classKey,
            Object bean, XsdClassPersister classPersister,
            MappingType mappingType, Service service) throws RTXException {
        this.classModel = classModel;
        // With no key given, a key for the class model is used, so saving this instance creates a
        // new object unless a key is set later.
        this.classKey = (classKey != null) ? classKey : ClassKey.of(classModel);
        // Assigned before getClassData, which reads the bean's properties with it.
        this.service = service;
        this.classData = getClassData(classModel, bean);
        this.classPersister = classPersister;
        this.mappingType = mappingType;
    }

    /**
     * Copies each attribute and outgoing role of a non-null bean into the ClassData; a null bean
     * gives empty ClassData. A ClassBeanProxy skips properties it reports unreadable, so those
     * parts stay absent and later reads fall back to the persistent bean. A role value becomes a
     * key of the target class: a list of three target beans adds three keys, and a single value
     * adds one.
     */
    private ClassData getClassData(ClassModel classModel, Object bean) throws RTXException {
        try {
            ClassData classData = new ClassData();
            if (bean != null) {
                for (AttributeModel attribute : classModel.getAttributes()) {
                    if (bean instanceof ClassBeanConverter.ClassBeanProxy) {
                        if (!((ClassBeanConverter.ClassBeanProxy) bean).isPropertyReadable(attribute.getPropertyName())) {
                            continue;
                        }
                    }
                    Object value = BeanHelper.getBeanProperty(bean, attribute.getPropertyName(), service);
                    classData.set(attribute, value);
                }
                for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
                    if (bean instanceof ClassBeanConverter.ClassBeanProxy) {
                        if (!((ClassBeanConverter.ClassBeanProxy) bean).isPropertyReadable(roleModel.getPropertyName())) {
                            continue;
                        }
                    }
                    Object target = BeanHelper.getBeanProperty(bean, roleModel.getPropertyName(), service);
                    ClassKey targetClassKey = ClassKey.of(roleModel.getTargetClassModel());
                    if (target instanceof Collection) {
                        for (Object targetBean : (Collection<?>)target) {
                            targetClassKey.addFrom(targetBean);
                        }
                    } else {
                        targetClassKey.addFrom(target);
                    }
                    classData.set(roleModel, targetClassKey);
                }
            }
            return classData;                
        } catch (Throwable t) {
            throw new RTXException(
                    "Unable to compute update class-data for " + classModel.getNameAndId(), t);
        }
    }

    public ClassModel getClassModel() {
        return classModel;
    }

    public Object getPersistentBean() throws RTXException {
        // The lookup runs again on later calls while it keeps returning null.
        if (bean == null) {
            bean = classPersister.getPersistentObject(classKey);
        }
        return bean;
    }

    public List<IJsonProperty> getProperties() throws Exception {
        initProperties();
        return Collections.unmodifiableList(properties);
    }

    public IJsonProperty getProperty(String name) throws Exception {
        initProperties();
        return propertiesByName.get(name);
    }

    /**
     * Only members with a non-blank property name become properties, attributes before roles. A
     * repeated name keeps both entries in the list, but the map holds only the last one.
     */
    private void initProperties() throws RTXException {
        if (properties != null) {
            return;
        }
        properties = new ArrayList<IJsonProperty>();
        propertiesByName = new HashMap<String, IJsonProperty>();
        for (AttributeModel attribute : classModel.getAttributes()) {
            if (!StringUtils.isBlank(attribute.getPropertyName())) {
                JsonAttribute jsonAttribute = new JsonAttribute(attribute, this, mappingType, service);
                properties.add(jsonAttribute);
                propertiesByName.put(attribute.getPropertyName(), jsonAttribute);
            }
        }
        for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
            if (!StringUtils.isBlank(roleModel.getPropertyName())) {
                JsonAssociationRole role = new JsonAssociationRole(roleModel, this, classPersister, mappingType, service);
                properties.add(role);
                propertiesByName.put(roleModel.getPropertyName(), role);
            }
        }
        properties = Collections.unmodifiableList(properties);
    }

    @Override
    public ClassKey getClassKey() {
        return classKey;
    }

    public void save() throws Exception {
        // After a create, the key is copied from the new bean, so the next save updates that
        // object.
        if (ClassKey.isValid(classKey)) {
            classPersister.update(classKey, classData);
        } else {
            bean = classPersister.create(classModel, classData);
            classKey.setFrom(bean);
        }
    }

    @Override
    public String toString() {
        return classModel.toString();
    }

    protected void setClassPartValue(
            AttributeModel attribute, Object value) {
        classData.set(attribute, value);
    }

    protected void setClassPartValue(
            AssociationRoleModel role, ClassKey classKey) {
        classData.set(role, classKey);
    }

    protected Object getClassPartValue(AttributeModel attribute) throws Exception {
        // containsPart tests presence, so a pending null value still wins over the persisted one.
        if (classData.containsPart(attribute)) {
            return classData.get(attribute);
        } 
        Object bean = getPersistentBean();
        if (bean != null) {
            return BeanHelper.getBeanProperty(bean, attribute.getPropertyName(), service);
        }
        return null;
    }

    protected ClassKey getClassPartValue(AssociationRoleModel role) throws Exception {
        if (classData.containsPart(role)) {
            return classData.get(role);
        } 
        Object bean = getPersistentBean();
        // A collection value gives one key entry per element; a single value, null included, is
        // wrapped through addFrom.
        if (bean != null) {
            Object value = BeanHelper.getBeanProperty(bean, role.getPropertyName(), service);
            if (value instanceof Collection) {
                ClassKey classKey = ClassKey.of(role.getTargetClassModel());
                for (Object targetBean : (Collection<?>)value) {
                    classKey.addFrom(targetBean);
                }
                return classKey;
            }
            return ClassKey.of(role.getTargetClassModel()).addFrom(value);
        }
        return null;
    }

    public List<Object> getObjectsByKeyValues(Map<String, Object> attributeValues) throws Exception {
        return classPersister.getPersistentObjects(classModel, attributeValues);
    }

    /**
     * Adopting the bean's key makes the next save an update of that bean.
     */
    public void setEntityObject(Object bean) throws Exception {
        this.bean = bean;
        classKey.setFrom(bean);
    }
}
