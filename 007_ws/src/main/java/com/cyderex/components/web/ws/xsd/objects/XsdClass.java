/*
 * Represents one object of a modelled class for XSD-based binding, keeping pending values in a
 * ClassData built from the given bean and persisting them through XsdClassPersister. The schema
 * object, schema and schema collection come from XsdService, looked up by the class model id.
 * Mapped attributes and outgoing roles are exposed as IXsdProperty objects, built lazily on first
 * request. Reads check the pending data first and fall back to the persistent bean. save() then
 * either updates the stored object or creates it and fills in its key.
 */
package com.cyderex.components.web.ws.xsd.objects;

import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ClassBeanConverter;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class XsdClass implements IXsdObject {

  private final ClassModel classModel;

  private final XsdService xsdService;

  private final Service service;

  private final XmlSchemaObject xmlSchemaObject;

  private final XmlSchema xmlSchema;

  private final XmlSchemaCollection xmlSchemaCollection;

  private final XsdClassPersister xsdClassPersister;

  private Object bean;

  private ClassKey classKey;

  private ClassData classData;

  private List<IXsdProperty> properties;

  private Map<String, IXsdProperty> propertiesByName;

  /**
   * Any failure here, including one while copying bean values, is rethrown as an RTXException that
   * names the class model.
   */
  public XsdClass(ClassModel classModel, ClassKey classKey, Object bean,
      XsdClassPersister xsdClassPersister, Service service) throws RTXException {
    try {
      this.xsdClassPersister = xsdClassPersister;
      this.classModel = classModel;
      this.bean = bean;
      // Without a caller key, the key is derived from the model alone, and save() later uses
      // ClassKey.isValid on it to choose between update and create.
      this.classKey = classKey != null ? classKey : ClassKey.of(classModel);
      this.service = service;
      // This must come after xsdClassPersister, classKey and service are assigned, because a
      // ClassBeanProxy bean makes getClassData read the first two, and any bean the last.
      this.classData = getClassData(classModel, bean);
      this.xsdService = XsdService.get(service);
      // The provider and the schema object are both looked up by the same class model id, and the
      // schema is then taken from that provider for that object.
      XsdProvider xsdProvider = xsdService.getClassXsdProviderById(classModel.getId());
      this.xmlSchemaObject = xsdService.getClassXmlSchemaObject(classModel.getId());
      this.xmlSchema = xsdProvider.getXmlSchema(xmlSchemaObject);
      this.xmlSchemaCollection = xsdProvider.getXmlSchemas();
    } catch (Throwable t) {
      throw new RTXException(
          "Unable to initialize XSD class for " + classModel.getNameAndId(), t);
    }
  }

  /**
   * Copies each attribute value, and each outgoing role as a ClassKey of the target model, from
   * the bean into a new ClassData. A null bean gives an empty ClassData, so nothing is marked as
   * changed.
   */
  private ClassData getClassData(ClassModel classModel, Object bean) throws RTXException {
    try {
      ClassData classData = new ClassData();
      if (bean instanceof ClassBeanConverter.ClassBeanProxy) {
        // For a ClassBeanProxy, start from the data of the persistent object and
        // then overlay the readable properties of the proxy.
        Object persistentBean = xsdClassPersister.getPersistentObject(classKey);
        classData = getClassData(classModel, persistentBean);
      }

      if (bean != null) {
        for (AttributeModel attribute : classModel
            .getAttributes()) {
          // Unreadable proxy properties are skipped, so the value already taken from the
          // persistent object is kept and not overwritten.
          if (bean instanceof ClassBeanConverter.ClassBeanProxy
              && !((ClassBeanConverter.ClassBeanProxy) bean).isPropertyReadable(attribute.getPropertyName())) {
            continue;
          }
          Object value = BeanHelper.getBeanProperty(bean, attribute
              .getPropertyName(), service);
          classData.set(attribute, value);
        }
        for (AssociationRoleModel roleModel : classModel
            .getOutgoingRoles()) {
          if (bean instanceof ClassBeanConverter.ClassBeanProxy
              && !((ClassBeanConverter.ClassBeanProxy) bean).isPropertyReadable(roleModel.getPropertyName())) {
            continue;
          }
          Object target = BeanHelper.getBeanProperty(bean, roleModel.getPropertyName(), service);
          ClassKey targetClassKey = ClassKey.of(roleModel.getTargetClassModel());
          // A to-many role collects every element into one key; a collection of three target beans
          // gives a single key holding three entries.
          if (target instanceof Collection<?>) {
            for (Object targetBean : (Collection<?>) target) {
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
      throw new RTXException("Unable to compute update class-data for "
          + classModel.getNameAndId(), t);
    }
  }

  public ClassModel getClassModel() {
    return classModel;
  }

  /**
   * The bean is fetched by key only while the cached one is null, so a lookup that returns null is
   * tried again on the next call.
   */
  public Object getPersistentBean() throws RTXException {
    if (bean == null) {
      bean = xsdClassPersister.getPersistentObject(classKey);
    }
    return bean;
  }

  public List<IXsdProperty> getProperties() throws Exception {
    initProperties();
    return Collections.unmodifiableList(properties);
  }

  /**
   * Names here are XSD mapping names from XsdService, not bean property names, and an unmapped
   * name returns null.
   */
  public IXsdProperty getProperty(String name) throws Exception {
    initProperties();
    return propertiesByName.get(name);
  }

  public XmlSchemaObject getXmlSchemaObject() {
    return xmlSchemaObject;
  }

  public XmlSchema getXmlSchema() {
    return xmlSchema;
  }

  public XmlSchemaCollection getXmlSchemaCollection() {
    return xmlSchemaCollection;
  }

  /**
   * Builds the property list once, with attributes first and then outgoing roles, both in model
   * order. Members whose mapping name is blank are left out. If two members share a mapping name,
   * both stay in the list but the map keeps only the later one.
   */
  private void initProperties() throws RTXException {
    if (properties != null) {
      return;
    }
    properties = new ArrayList<IXsdProperty>();
    propertiesByName = new HashMap<String, IXsdProperty>();
    for (AttributeModel attribute : classModel.getAttributes()) {
      String name = xsdService.getMappingName(attribute.getId());
      if (!StringUtils.isBlank(name)) {
        XsdAttribute xsdAttribute = new XsdAttribute(attribute.getId(), this, xsdService);
        properties.add(xsdAttribute);
        propertiesByName.put(name, xsdAttribute);
      }
    }
    for (AssociationRoleModel roleModel : classModel
        .getOutgoingRoles()) {
      String name = xsdService.getMappingName(roleModel.getId());
      if (!StringUtils.isBlank(name)) {
        XsdAssociationRole role = new XsdAssociationRole(roleModel, this, xsdClassPersister,
            xsdService);
        properties.add(role);
        propertiesByName.put(name, role);
      }
    }
    properties = Collections.unmodifiableList(properties);
  }

  protected ClassKey getClassKey() {
    return classKey;
  }

  /**
   * After a create, the returned bean is cached and the key is filled from it, so a second save()
   * updates instead of creating another object.
   */
  public void save() throws Exception {
    if (ClassKey.isValid(classKey)) {
      xsdClassPersister.update(classKey, classData);
    } else {
      bean = xsdClassPersister.create(classModel, classData);
      classKey.setFrom(bean);
    }
  }

  public String toString() {
    return classModel.toString();
  }

  /**
   * Setters only change the pending ClassData; nothing is stored until save().
   */
  protected void setClassPartValue(AttributeModel attribute, Object value) {
    classData.set(attribute, value);
  }

  protected void setClassPartValue(AssociationRoleModel role, ClassKey classKey) {
    classData.set(role, classKey);
  }

  /**
   * A value set in the pending data wins, even a null. Otherwise the persistent bean is loaded on
   * first need and read, and null is returned when no bean exists.
   */
  protected Object getClassPartValue(AttributeModel attribute) throws Exception {
    if (classData.containsPart(attribute)) {
      return classData.get(attribute);
    }
    Object bean = getPersistentBean();
    if (bean != null) {
      return BeanHelper.getBeanProperty(bean, attribute.getPropertyName(), service);
    }
    return null;
  }

  /**
   * Same lookup order as for attributes. A collection value becomes one key holding every element,
   * and any other value a single-target key.
   */
  protected ClassKey getClassPartValue(AssociationRoleModel role) throws Exception {
    if (classData.containsPart(role)) {
      return classData.get(role);
    }
    Object bean = getPersistentBean();
    if (bean != null) {
      Object value = BeanHelper.getBeanProperty(bean, role.getPropertyName(), service);
      if (value instanceof Collection) {
        ClassKey classKey = ClassKey.of(role.getTargetClassModel());
        for (Object targetBean : (Collection<?>) value) {
          classKey.addFrom(targetBean);
        }
        return classKey;
      }
      return ClassKey.of(role.getTargetClassModel()).addFrom(value);
    }
    return null;
  }

}
