/*
 * Wraps a DataSourceSession for XsdClass and its properties. One ContextAwarePersisterHandler is
 * built per instance, with domain model validation decided by the service type. Each create,
 * update and connect gets a new persister for the model or role from the session, using that
 * shared handler. Lookups go straight through the session's get and list. Every failure is
 * rethrown as an RTXException naming the class model or role.
 */
package com.cyderex.components.web.ws.xsd.objects;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.datasource.ContextAwarePersisterHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class XsdClassPersister {

  private final DataSourceSession dataSourceSession;

  private final PersisterHandler handler;

  public XsdClassPersister(
  DataSourceSession dataSourceSession,
  NavigationContext context,
  Service service)
  throws RTXException {
    this.dataSourceSession = dataSourceSession;
    DomainModel domainModel = dataSourceSession.getDataSource().getDomainModel();
    try {
      // Validation defaults to on, and only an OperationService lets its OperationDecoratorService
      // adapter decide the flag.
      boolean validate = true;
      if (service instanceof OperationService)
        validate = service
          .getAdapter(OperationDecoratorService.class)
          .isDomainModelValidationEnabled();

      this.handler = new ContextAwarePersisterHandler(
        domainModel,
        context,
        validate,
        service.getManager());
    } catch (Throwable t) {
      throw new RTXException("An error occurred creating the persister handler", t);
    }
  }

  public Object create(ClassModel classModel, ClassData data)
  throws RTXException {
    try {
      // The returned object is what XsdClass caches and uses to fill in the new object's key.
      return dataSourceSession.createPersister(classModel, handler).create(data);
    } catch (Throwable t) {
      throw new RTXException(
          "Unable to create class object for " + classModel.getNameAndId(),
          t);
    }
  }

  /**
   * The persister is chosen by the model held in the key, so the key must carry the model of the
   * object being updated.
   */
  public void update(ClassKey classKey, ClassData data)
  throws RTXException {
    try {
      dataSourceSession
          .createPersister(classKey.getClassModel(), handler)
          .update(classKey, data);
    } catch (Throwable t) {
      throw new RTXException(
          "Unable to update class object for " + classKey.getClassModel().getNameAndId(),
          t);
    }
  }

  /**
   * Persists a link along the role from the source object to the target object, through a
   * persister created for that role.
   */
  public void connect(AssociationRoleModel roleModel, ClassKey sourceKey, ClassKey targetKey)
  throws RTXException {
    try {
      dataSourceSession.createPersister(roleModel, handler).connect(sourceKey, targetKey);
    } catch (Throwable t) {
      throw new RTXException("Unable to connect class objects along association-role "
          + roleModel.getNameAndId(), t);
    }
  }

  public Object getPersistentObject(ClassKey classKey) throws RTXException {
    try {
      return dataSourceSession.get(classKey.getClassModel(), classKey);
    } catch (Exception e) {
      throw new RTXException("Unable to get class object for '"
          + classKey.getClassModel().getNameAndId() + "' (" + classKey + ")", e);
    }
  }

  /**
   * Each entry of a multi-valued key is fetched on its own, and missing objects are dropped. A key
   * with three entries, one of them not found, therefore yields two beans. An empty key returns an
   * empty list without touching the session.
   */
  public List<Object> getPersistentObjects(ClassKey classKey) throws RTXException {
    try {
      if (classKey.isEmpty()) {
        return Collections.emptyList();
      }
      List<Object> beans = new ArrayList<Object>();
      for (int i = 0; i < classKey.size(); i++) {
        Object bean = getPersistentObject(classKey.getKeyAt(i));
        if (bean != null) {
          beans.add(bean);
        }
      }
      return Collections.unmodifiableList(beans);
    } catch (Exception e) {
      throw new RTXException("Unable to retrieve the class object '"
          + classKey.getClassModel().getNameAndId() + "'", e);
    }
  }

  /**
   * An empty map returns an empty list without querying. Otherwise each entry adds a condition on
   * the attribute named by its key and binds its value in the query context under that same key,
   * before one list call runs the built query.
   */
  public List<Object> getPersistentObjects(ClassModel classModel,
      Map<String, Object> attributeValues)
  throws RTXException {
    try {
      if (attributeValues.isEmpty()) {
        return Collections.emptyList();
      }
      DefaultQueryContext queryContext = DefaultQueryContext.createNew();
      QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId());
      SelectorBuilder selector = queryBuilder.selector();
      for (Map.Entry<String, Object> entry : attributeValues.entrySet()) {
        selector.attributeCondition(entry.getKey(), entry.getKey()).attribute(entry.getKey());
        queryContext.set(entry.getKey(), entry.getValue());
      }
      return Collections.unmodifiableList(dataSourceSession.list(queryBuilder.build(), queryContext));
    } catch (Exception e) {
      throw new RTXException("Unable to retrieve the class objects for "
          + classModel.getNameAndId() + " with attributes values " + attributeValues, e);
    }
  }

}
