/*
 * Reads or writes instances of one configured domain class as XML documents inside one data-source
 * session, with the direction set by the descriptor's Mode. execute opens the session, hands it to
 * doExport or doImport, and commits. On any exception it rolls back and reports the error in the
 * result bean, and it closes the session in every case. Both directions pick their objects through
 * getClassObjects, which reads request-scope parameters whose names start with the service id.
 * Import can also delete all stored records first, and afterwards connect the imported objects
 * along outgoing roles named in the request.
 */
package com.cyderex.components.web.ws.datasource;

import com.cyderex.components.web.ws.xsd.objects.BeanComparator;
import com.cyderex.components.web.ws.xsd.objects.XsdClass;
import com.cyderex.components.web.ws.xsd.objects.XsdClassPersister;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ContextAwarePersisterHandler;
import com.cyderex.rtx.datasource.OperationDataSourceService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.xml.digesters.XmlDocumentDigester;
import com.cyderex.xsd.xml.digesters.XsdObjectDigester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;

public class XMLImportExportService extends OperationDataSourceService {

  private enum Mode {
    IMPORT, EXPORT;
  }

  private final Mode mode;

  private final ClassModel classModel;

  private final String rootElementName;

  private final boolean deleteAllBefore;

  private final boolean validateDocuments;

  public XMLImportExportService(String id, RTXManager rtx, Element descr)
      throws RTXException {
    super(id, rtx, descr);
    // Mode is required and is upper-cased before the lookup, so "export" and "EXPORT" both work;
    // any other text makes Mode.valueOf throw IllegalArgumentException.
    mode = Mode.valueOf(DescriptorHelper.getChildValue(descr, "Mode", true, this)
        .toUpperCase());
    classModel = domainModel
          .getClassModel(DescriptorHelper.getChildValue(descr, "Class", true, this));
    // Optional; when it is blank, export keeps the digester's default root element.
    rootElementName = DescriptorHelper.getChildValue(descr, "RootElement", false,
        this);
    // Both flags are on only for the exact text "true"; a missing child or "TRUE" leaves them
    // false.
    deleteAllBefore = "true".equals(DescriptorHelper.getChildValue(descr,
        "DeleteAllBefore", false, this));
    validateDocuments = "true".equals(DescriptorHelper.getChildValue(descr,
        "ValidateDocuments", false, this));
  }

  public Object execute(NavigationContext context) throws RTXException {
    DefaultOperationBean resultBean = new DefaultOperationBean();
    DataSourceSession dataSourceSession = null;
    try {
      dataSourceSession = getDataSource()
          .openSession(getTransactionHandler(context));

      if (Mode.EXPORT == mode) {
        doExport(resultBean, context, dataSourceSession);
      } else if (Mode.IMPORT == mode) {
        doImport(resultBean, context, dataSourceSession);
      }

      // The success code is set before the commit; if the commit itself throws, the catch block
      // overwrites it with "error".
      resultBean.setResultCode("success");
      commitSession(dataSourceSession);

    } catch (Exception e) {
      logError("Unable to execute XSD I/O component service", e);
      rollbackSession(dataSourceSession);
      resultBean.setErrorMessage(e.getMessage());
      resultBean.setException(e);
      resultBean.setResultCode("error");

    } finally {
      closeSession(dataSourceSession);
    }

    return resultBean;
  }

  /**
   * Turns each selected object into one XML document, in BeanComparator order, and stores them as
   * an array under "xmlDocument"; with no objects the array is empty.
   */
  private void doExport(DefaultOperationBean resultBean, NavigationContext context,
      DataSourceSession dataSourceSession) throws Exception {
    List<Document> documents = new ArrayList<Document>();
    List<Object> classObjects = getClassObjects(context, dataSourceSession);
    // getClassObjects returns an unmodifiable list, so it is copied before the in-place sort.
    classObjects = new ArrayList<Object>(classObjects);
    Collections.sort(classObjects, new BeanComparator(classModel));

    if (!classObjects.isEmpty()) {
      XsdService xsdService = (XsdService) getManager().getService("_xsd");
      for (Object classObject : classObjects) {
        if (getLog().isTraceEnabled()) {
          logTrace(new StringBuilder( "Exporting Class Object:\n" ).append(classObject).toString());
        }

        // Each object gets its own key, persister and XsdClass wrapper; documents share only the
        // session, the context and the XSD service.
        ClassKey classKey = ClassKey.of(classModel).setFrom(classObject);
        XsdClassPersister classPersister = new XsdClassPersister(
            dataSourceSession, context, this);
        XsdClass xsdClass = new XsdClass(classModel, classKey, classObject,
            classPersister, xsdService);
        XsdObjectDigester digester = new XsdObjectDigester(xsdClass,
            validateDocuments);
        if (!StringUtils.isBlank(rootElementName)) {
          digester.setRootElement(QName.valueOf(rootElementName));
        }
        Document doc = digester.digest();
        documents.add(doc);

        if (getLog().isTraceEnabled()) {
          logTrace(new StringBuilder( "XML Document:\n" ).append( XMLUtils.toString(doc)).toString());
        }
      }
    }

    resultBean.put("xmlDocument", documents.toArray());
  }

  /**
   * Documents come from the request parameter "<id>.xmlDocument" and are applied in order to the
   * objects from getClassObjects: document i updates object i, and documents past the object count
   * are digested with a null object. For example, three documents and one fetched object give one
   * update and two digests with null. The keys of all digested objects are gathered in classKeys
   * and returned per key attribute.
   */
  private void doImport(DefaultOperationBean resultBean, NavigationContext context,
      DataSourceSession dataSourceSession) throws Exception {
    XsdService xsdService = XsdService.get(this);

    /* If requested, all stored records are deleted before the import */
    if (deleteAllBefore) {
      PersisterHandler handler = createPersisterHandler(context);
      dataSourceSession.createPersister(classModel, handler).deleteAll();
      // The deletion is committed on its own, before any document is read.
      dataSourceSession.commit();
    }

    Object documents = context.get(new StringBuilder( String.valueOf(getId())).append( ".xmlDocument").toString(),
        Scope.REQUEST);
    Object[] docObjs = BeanHelper.asObjectArray(documents);

    // With no documents the method returns early, so no roles are connected and no keys are put in
    // the result.
    if (ArrayUtils.isEmpty(docObjs)) {
      logDebug("Found no document(s) to import");

      return;
    }

    long time = System.currentTimeMillis();
    logDebug(new StringBuilder( "Found " ).append( docObjs.length ).append( " document(s) to import").toString());

    /* Check parameter */
    for (int i = 0; i < docObjs.length; i++) {
      // A dom4j Branch covers both Document and Element; every entry is checked before any import
      // starts, so one entry of the wrong type rejects the whole batch.
      if (docObjs[i] instanceof Branch) {
        continue;
      }
      throw new RTXException(
          new StringBuilder( "Invalid parameter type 'XML Document' expected 'org.dom4j.Document' but found '" )
          .append( docObjs[i].getClass() ).append( "'")
          .toString());
    }

    ClassKey classKeys = ClassKey.of(classModel);
    List<Object> classObjects = getClassObjects(context, dataSourceSession);

    for (int i = 0; i < docObjs.length; i++) {
      Element element = null;

      if (docObjs[i] instanceof Document) {
        element = ((Document) docObjs[i]).getRootElement();
      } else if (docObjs[i] instanceof Element) {
        element = (Element) docObjs[i];
      }

      // A Branch that is neither a Document nor an Element yields no element and is passed over,
      // and the object at its index is not used.
      if (element == null) {
        continue;
      }

      if (getLog().isTraceEnabled()) {
        logTrace(new StringBuilder( "Importing Document:\n" ).append( XMLUtils.toString(element)).toString());
      }

      Object classObject = !classObjects.isEmpty() && i < classObjects.size()
          ? classObjects.get(i)
          : null;

      if (getLog().isTraceEnabled()) {
        logTrace(new StringBuilder( "Updating Class Object:\n" ).append(classObject).toString());
      }

      ClassKey classKey = ClassKey.of(classModel).setFrom(classObject);
      XsdClassPersister classPersister = new XsdClassPersister(dataSourceSession,
          context, this);
      XsdClass xsdClass = new XsdClass(classModel, classKey, classObject,
          classPersister, xsdService);
      classObject = new XmlDocumentDigester(element, xsdClass).digest();
      // Collects the key of the object the digester returns, which the role connection and the
      // result bean then use.
      classKeys.addFrom(classObject);
    }

    if (getLog().isDebugEnabled()) {
      logDebug(new StringBuilder( "Import done (" )
          .append(System.currentTimeMillis() - time).append(" ms)")
          .toString());
    }

    /*
     * Connect the imported object(s) along the outgoing association-roles
     * whose target keys are given in the request
     */
    if (dataSourceSession != null) {
      PersisterHandler handler = createPersisterHandler(context);

      for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
        // Target keys for a role are read from parameters named "<id>.<roleId>.<keyAttributeId>";
        // for example id "imp", role "r1" and key attribute "pk" give "imp.r1.pk".
        ClassKey targetKey = getClassKeys(new StringBuilder( String.valueOf(getId())).append('.')
            .append(roleModel.getId()).append('.').toString(),
            roleModel.getTargetClassModel(), context);

        // Roles without a valid target key in the request are left unconnected.
        if (!ClassKey.isValid(targetKey)) {
          continue;
        }

        if (getLog().isTraceEnabled()) {
          logTrace(new StringBuilder( "Connecting imported object(s) along association-role "
              ).append( roleModel.getNameAndId() )
              .append( " to target(s) ")
              .append(targetKey).toString());
        }

        dataSourceSession.createPersister(roleModel, handler)
            .connect(classKeys, targetKey);
      }
    }

    // Each key attribute id maps to the values for all imported objects, in document order.
    for (AttributeModel keyAttribute : classKeys.getKeyAttributes()) {
      resultBean.put(keyAttribute.getId(),
          classKeys.getValues(keyAttribute));
    }
  }

  /**
   * Prefers objects already in the request parameter "<id>.entityBeans". Only when that is empty
   * does it build a key from the "<id>.<keyAttributeId>" parameters and fetch one object per key
   * value. Either way the list is unmodifiable, and with neither source it is empty.
   */
  private List<Object> getClassObjects(NavigationContext context,
      DataSourceSession dataSourceSession) throws RTXException {
    Object result = context
        .get(new StringBuilder( String.valueOf(getId())).append( ".entityBeans").toString(),
            Scope.REQUEST);
    Object[] classObjects = BeanHelper.asObjectArray(result);

    if (!ArrayUtils.isEmpty(classObjects)) {
      if (getLog().isTraceEnabled()) {
        logTrace(new StringBuilder( "Found " ).append( classObjects.length ).append( " class objects").toString());
      }

      return Collections.unmodifiableList(Arrays.asList(classObjects));
    }

    ClassKey key = getClassKeys(new StringBuilder( String.valueOf(getId())).append('.').toString(),
        classModel, context);

    if (getLog().isTraceEnabled()) {
      logTrace(new StringBuilder( "Class key condition: ").append(key).toString());
    }

    if (key.isEmpty()) {
      return Collections.emptyList();
    }

    List<Object> fetchedObjects = new ArrayList<Object>();
    for (int i = 0; i < key.size(); i++) {
      ClassKey objectKey = key.getKeyAt(i);

      try {
        fetchedObjects.add(dataSourceSession.get(classModel, objectKey));

      } catch (Throwable t) {
        // Any failure, an Error included, is wrapped with the class and the key that could not be
        // fetched, which aborts the whole operation.
        throw new RTXException(
            new StringBuilder( "Unable to fetch persistent object for domain-class " )
            .append( classModel.getNameAndId() )
            .append( " having key ")
            .append(objectKey).toString(),
            t);
      }
    }

    return Collections.unmodifiableList(fetchedObjects);
  }

  /**
   * Builds a key for the given class with one value array per key attribute, read from the
   * parameter named paramPrefix plus the attribute id; callers decide whether an empty or invalid
   * key matters.
   */
  private ClassKey getClassKeys(String paramPrefix, ClassModel classModel,
      NavigationContext context) throws RTXException {
    ClassKey key = ClassKey.of(classModel);

    for (AttributeModel keyAttribute : key.getKeyAttributes()) {
      Object value = context.get(new StringBuilder( String.valueOf(paramPrefix) )
          .append( keyAttribute.getId() ).toString(),
          Scope.REQUEST);
      String[] keyValues = BeanHelper.asStringArray(value);
      key.setAttribute(keyAttribute, keyValues);
    }

    return key;
  }

  /**
   * Wraps the context-aware handler so that a role also counts as cascade-delete when the XSD
   * service has a path for it, besides the roles the base handler already marks. Domain-model
   * validation follows the operation decorator's setting, and any failure while building the
   * handler becomes an RTXException.
   */
  protected PersisterHandler createPersisterHandler(NavigationContext context)
      throws RTXException {
    try {
      XsdService xsdService = XsdService.get(this);
      boolean validate = getAdapter(
          OperationDecoratorService.class).isDomainModelValidationEnabled();
      return new ContextAwarePersisterHandler(domainModel, context, validate,
          getManager()) {

        @Override
        public boolean isCascadeDeleteRole(AssociationRoleModel role) {
          return super.isCascadeDeleteRole(role)
              || xsdService.getAssociationRoleXsdPath(role.getId()) != null;
        }
      };
    } catch (Throwable t) {
      throw new RTXException("An error occurred creating the persister handler", t);
    }
  }
}
