/*
 * Moves instances of one configured domain class between a data source and JSON documents, in the
 * direction chosen by the descriptor. The constructor reads the mode, class, attribute lists,
 * nested Node elements and mapping type once, and keeps them immutable. execute opens a session
 * and dispatches to export, plain import or XSD-driven import, then commits on success or rolls
 * back on any exception. Export puts the produced JSON under "jsonDocument" in the result bean.
 * Both imports read "<id>.jsonDocument" from request scope and return the key values of the
 * persisted objects. When neither Attributes nor Node elements are configured, the XSD service
 * drives the mapping in both directions.
 */
package com.cyderex.components.web.ws.datasource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.components.web.ws.json.objects.JsonClass;
import com.cyderex.components.web.ws.json.objects.MappingType;
import com.cyderex.components.web.ws.xsd.objects.BeanComparator;
import com.cyderex.components.web.ws.xsd.objects.XsdClass;
import com.cyderex.components.web.ws.xsd.objects.XsdClassPersister;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.json.JsonAssociationRoleNode;
import com.cyderex.json.digesters.JsonDocumentDigester;
import com.cyderex.json.digesters.JsonObjectDigester;
import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonValueProperty;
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
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.json.digesters.XsdObjectDigester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class JSONImportExportService extends OperationDataSourceService {

	/**
	 * The descriptor value is upper-cased before lookup, so "export" selects EXPORT; any other
	 * text makes valueOf throw while the operation is being constructed.
	 */
	private enum Mode {
		IMPORT, 
		EXPORT
	}

	private final Mode mode;
	private final ClassModel classModel;
	/**
	 * Consulted only by the plain import path, where it is passed to the JSON document digester.
	 */
	private final Set<String> keyAttributeIds; 
	/**
	 * Selects the attributes the plain export and import map. It also decides useXsd: a non-empty
	 * set turns XSD mode off.
	 */
	private final Set<String> attributeIds;
	/**
	 * Roots of a tree built from nested Node elements, in descriptor order; each node carries its
	 * own children.
	 */
	private final List<JsonAssociationRoleNode> nodes;
	private final MappingType mappingType;
	/**
	 * When set, both import paths delete every stored instance of the class and commit before
	 * reading any document.
	 */
	private final boolean deleteAllBefore;
	private final boolean useXsd;
	
	public JSONImportExportService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		
		this.mode = Mode.valueOf(DescriptorHelper.getChildValue(descr, "Mode", true, this).toUpperCase());
		this.classModel = domainModel.getClassModel(DescriptorHelper.getChildValue(descr, "Class", true, this));
		
		// Only the exact string "true" enables deletion; "TRUE" or a missing element leaves it
		// false.
		this.deleteAllBefore = "true".equals(DescriptorHelper.getChildValue(descr, "DeleteAllBefore", false, this));
		
		String[] attributeIdsDescr = new String[0];
		// The value is a space-separated id list, so "name code" yields {name, code}; it is
		// fetched once for the emptiness check and again for splitting.
		if (!StringUtils.isEmpty(DescriptorHelper.getChildValue(descr, "Attributes", false, this))) {
			attributeIdsDescr = DescriptorHelper.getChildValue(descr, "Attributes", false, this).split(" ");			
		}

		String[] keyAttributeIdsDescr = new String[0];
		if (!StringUtils.isEmpty(DescriptorHelper.getChildValue(descr, "KeyAttributes", false, this))) {
			keyAttributeIdsDescr = DescriptorHelper.getChildValue(descr, "KeyAttributes", false, this).split(" ");	
		}

		// Sets drop repeated ids, so "code code" keeps a single entry.
		Set<String> tempKeyAttributes = new HashSet<String>();
		Set<String> tempAttributeIds = new HashSet<String>();
		
		if( !ArrayUtils.isEmpty(attributeIdsDescr) ){
			for(String attrId:attributeIdsDescr){
				tempAttributeIds.add(attrId);
			}
		}
		
		if( !ArrayUtils.isEmpty(keyAttributeIdsDescr) ){
			for(String attrId:keyAttributeIdsDescr){
				tempKeyAttributes.add(attrId);
			}
		}
		
		this.keyAttributeIds = Collections.unmodifiableSet(tempKeyAttributes);
		this.attributeIds    = Collections.unmodifiableSet(tempAttributeIds);
		
		List<JsonAssociationRoleNode> tempNodes = new ArrayList<JsonAssociationRoleNode>();
		// Each top-level Node element produces one root; deeper Node elements are handled by the
		// recursion.
		for(Object element:descr.selectNodes("Node")){
			populateAssociationRoleNodes( (Element)element, tempNodes );
		}
		this.nodes = Collections.unmodifiableList(tempNodes);

		// without explicit attributes or nodes the mapping is driven by the XSD
		this.useXsd = attributeIds.isEmpty() && nodes.isEmpty();
		// Falls back to NORMALIZED_NAMES when MappingType is missing or empty. Unlike Mode, the
		// value is not upper-cased, so it must match a constant name exactly.
		this.mappingType = MappingType.valueOf( StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(descr, "MappingType", false, this), MappingType.NORMALIZED_NAMES.name()) ) ;
	}

	/**
	 * Builds one association-role node from the element's name, dataBinding, role, attributes and
	 * keyAttributes. It fills the node's children recursively before appending the node to the
	 * given collection, so every subtree is complete when it is added.
	 */
	private void populateAssociationRoleNodes(Element descr, Collection<JsonAssociationRoleNode> nodes ) throws RTXException{
		
		String nodeName = DescriptorHelper.getAttribute(descr, "name", true, this);
		ClassModel classModel = domainModel.getClassModel(DescriptorHelper.getAttribute(descr, "dataBinding", true, this));
		String roleId   = DescriptorHelper.getAttribute(descr, "role", true, this);
		
		// Blank tokens are skipped here, so "a  b" with a double space still yields {a, b}.
		String[] attributeTokens = DescriptorHelper.getAttribute(descr, "attributes", false, this).split(" ");
		Set<String> attributesToShow = new HashSet<String>();
		for(int i=0;i<attributeTokens.length;i++){
			if( !StringUtils.isBlank( attributeTokens[i] ) ){
				attributesToShow.add( attributeTokens[i] );
			}
		}
		
		String[] keyAttributesTokens = DescriptorHelper.getAttribute(descr, "keyAttributes", false, this).split(" ");
		Set<String> keyAttributes = new HashSet<String>();
		for(int i=0;i<keyAttributesTokens.length;i++){
			if( !StringUtils.isBlank( keyAttributesTokens[i] ) ){
				keyAttributes.add( keyAttributesTokens[i] );
			}
		}
		
		// The node stores the class id and the role's property name, which is looked up in the
		// domain model by role id.
		JsonAssociationRoleNode jsonRoleNode = new JsonAssociationRoleNode(
				nodeName,     
				classModel.getId(), 
				roleId,
				this.getManager().getModelService().getDomainModel().getAssociationRoleModel(roleId).getPropertyName(),
				attributesToShow,
				keyAttributes
		);
		
		for( Object element:descr.selectNodes("Node") ){
			populateAssociationRoleNodes((Element)element, jsonRoleNode.getChildren());
		}
		nodes.add(jsonRoleNode);
	}
	
	
	/**
	 * The session is always closed in finally. Success sets result code "success" and commits,
	 * even for an export. Any exception is logged, rolled back and returned in the bean with its
	 * message and result code "error" instead of being rethrown.
	 */
	@Override
	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		DataSourceSession dataSourceSession = null;
		
		try {
			dataSourceSession = this.getDataSource().openSession(this.getTransactionHandler(context));
						
			if (Mode.EXPORT == mode) {
				doExport(bean, context, dataSourceSession);
			} else if (Mode.IMPORT == mode) {
				if (useXsd) {
					doImportWithXsd(bean, context, dataSourceSession);
				} else {
					doImport(bean, context, dataSourceSession);	
				}
			}
						
			bean.setResultCode("success");
			commitSession(dataSourceSession);
		} catch (Exception e) {
			logError("Unable to execute XSD I/O component service", e);
			rollbackSession(dataSourceSession);
			bean.setErrorMessage(e.getMessage());
			bean.setException(e);
			bean.setResultCode("error");
			return bean;
		} finally {
			closeSession(dataSourceSession);
		}
		return bean;
	}
	
	/**
	 * Exports the objects from getClassObjects, sorted by BeanComparator. XSD mode digests each
	 * object into its own JsonNode and outputs them as an Object[], or "" when there are none.
	 * Plain mode wraps every object as a JsonClass and runs one digester over all of them.
	 */
	private void doExport(DefaultOperationBean resultBean, NavigationContext context, DataSourceSession dataSourceSession) throws Exception {
	
		// Copied into an ArrayList because getClassObjects returns an unmodifiable list, which
		// Collections.sort would reject.
		List<Object> classObjects = new ArrayList<Object>(getClassObjects(context, dataSourceSession));		
		Collections.sort(classObjects, new BeanComparator(classModel));

		Object outputObj = "";
	
		if (useXsd) {
			if (!classObjects.isEmpty()) {
				XsdService xsdService = XsdService.get(this);
				List<JsonNode> outputDocs = new ArrayList<JsonNode>();
				for (Object classObject: classObjects) {
					if (getLog().isTraceEnabled()) {
						logTrace(new StringBuilder("Exporting Class Data:\n").append( classObject ).toString());
					}
					// The key is read from the bean itself so the digester can resolve related
					// data through the persister.
					ClassKey classKey = ClassKey.of(classModel).setFrom(classObject);
					XsdClassPersister classPersister = new XsdClassPersister(dataSourceSession, context, this);
					XsdClass xsdClass = new XsdClass(classModel, classKey, classObject, classPersister, xsdService);
					XsdObjectDigester digester = new XsdObjectDigester(xsdClass, false);
					outputDocs.add(digester.digest());
				}
				outputObj = outputDocs.toArray();
			}
		} else {
			 
			// Unlike the XSD branch, the digester below runs even when no objects were found, so
			// an empty export still yields digester output.
			List<IJsonObject> jsonObjects = new ArrayList<IJsonObject>();
									
			if (!classObjects.isEmpty()) {								
				for (Object classObject: classObjects) {
					XsdClassPersister classPersister = new XsdClassPersister(dataSourceSession, context, this);
					if (getLog().isTraceEnabled()) {
						logTrace(new StringBuilder("Exporting Class Object:\n").append( classObject ).toString());
					}
					ClassKey classKey = ClassKey.of(classModel).setFrom(classObject);
					JsonClass jsonClass = new JsonClass(classModel, classKey, classObject, classPersister, mappingType, this);
					jsonObjects.add(jsonClass);
				}		
			}
			
			// Simple values are converted through the XSD base type matching the property's model
			// type, so they are written with XSD typing under the property's mapping name.
			JsonObjectDigester digester = new JsonObjectDigester(jsonObjects, attributeIds, nodes) {
				@Override
				protected void putSimpleValue(ObjectNode node, IJsonValueProperty property) throws Exception {
					XsdBaseType baseType = XsdBaseType.getByWebMlType(property.getType());					
					JsonDocumentUtils.setValue(node, property.getMappingName(), baseType, property.getValue());
				}
			};
			outputObj = digester.digest();
		}

		if (getLog().isTraceEnabled()) {
			logTrace(new StringBuilder("Json Document:\n").append( outputObj ).toString());
		}
		resultBean.put("jsonDocument", outputObj);		
	}
	
	
	/**
	 * Each request string is parsed as JSON. A top-level array contributes one object per element
	 * and a top-level object contributes one; other JSON values are skipped. For example, inputs
	 * "[{…},{…}]" and "{…}" give three digests. One persister is shared by all of them.
	 */
	private void doImport(DefaultOperationBean resultBean, NavigationContext context, DataSourceSession dataSourceSession) throws Exception {
		
		if( deleteAllBefore ){
			PersisterHandler handler = createPersisterHandler(context);
			// The deletion is committed on its own, before any document is parsed.
			dataSourceSession.createPersister(classModel, handler).deleteAll();
			dataSourceSession.commit();
		}
		
		String[] inputDocs = BeanHelper.asStringArray( context.get(this.getId() + ".jsonDocument", Scope.REQUEST) );
		ObjectMapper mapper = new ObjectMapper();
  		ArrayNode array = JsonNodeFactory.instance.arrayNode();        		
		for(int i=0; i<inputDocs.length;i++) {
			array.add(mapper.readTree(inputDocs[i]) );
		}
		
		// Collects the key of every digested object so the result can report all of them.
		ClassKey classKeys = ClassKey.of(classModel);
		XsdClassPersister classPersister = new XsdClassPersister(dataSourceSession, context, this);
		for(int i=0; i<array.size(); i++) {
			if (array.get(i).isArray()) {
				for(int j=0; j<array.get(i).size(); j++) {									
					// No existing key or bean is passed, so each element is digested from the JSON
					// alone.
					IJsonObject jsonObject = new JsonClass(classModel, null, null, classPersister, mappingType, this);
					JsonDocumentDigester digester = new JsonDocumentDigester(array.get(i).get(j), jsonObject, nodes, attributeIds, keyAttributeIds);
					classKeys.addFrom(digester.digest());
				}
			} else if (array.get(i).isObject()) {
				IJsonObject jsonObject = new JsonClass(classModel, null, null, classPersister, mappingType, this);
				JsonDocumentDigester digester = new JsonDocumentDigester(array.get(i), jsonObject, nodes, attributeIds, keyAttributeIds);
				classKeys.addFrom(digester.digest());
			}
		}
		
		// For every key attribute, the result maps its id to the values gathered from all imported
		// objects.
		for (AttributeModel keyAttribute :classKeys.getKeyAttributes()) {
			resultBean.put(keyAttribute.getId(), classKeys.getValues(keyAttribute));
		}
	}

	/**
	 * Documents may arrive as JSON strings or already-parsed JsonNodes. Document i is paired by
	 * position with class object i from getClassObjects, and each result key is gathered. The
	 * imported keys are then connected along each outgoing role whose target key is supplied in
	 * the request.
	 */
	private void doImportWithXsd(DefaultOperationBean resultBean, NavigationContext context, DataSourceSession dataSourceSession) throws Exception  {
		XsdService xsdService = XsdService.get(this);
		if (deleteAllBefore) {
			PersisterHandler handler = createPersisterHandler(context);
			dataSourceSession.createPersister(classModel, handler).deleteAll();
			dataSourceSession.commit();
		}
		Object[] docObjs = BeanHelper.asObjectArray( context.get(this.getId() + ".jsonDocument", Scope.REQUEST) );
		// With no documents the method returns before connecting roles, so the result holds no key
		// entries but execute still reports success.
		if( ArrayUtils.isEmpty(docObjs) ){
			logDebug("Found no document(s) to import");
			return;
		}
		long time = System.currentTimeMillis();
		logDebug(new StringBuilder("Found ").append( docObjs.length ).append(" document(s) to import").toString());
		
		ClassKey classKeys = ClassKey.of(classModel);
		
		List<?> classObjects = getClassObjects(context, dataSourceSession);
		
		JsonNode rootNode;
		for(int i = 0; i < docObjs.length; i++) {

			rootNode = null;
			if (docObjs[i] instanceof String) {
				ObjectMapper mapper = new ObjectMapper();
				rootNode = mapper.readTree((String)docObjs[i]);
			} else {
				// Any value that is neither a String nor a JsonNode fails this cast, and execute
				// turns that into an error result.
				rootNode = (JsonNode) docObjs[i];
			}

			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder("Importing Document:\n").append( rootNode.toString() ).toString());
			}
			
			// Pairing is positional: with three documents and two existing objects, the third
			// document gets null and is digested without an existing object.
			Object classObject = (!classObjects.isEmpty() && i < classObjects.size())  ? classObjects.get(i) : null;
			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder("Updating Class Object:\n").append(  classObject ).toString());					
			}

			ClassKey classKey = ClassKey.of(classModel).setFrom(classObject);					
			XsdClassPersister classPersister = new XsdClassPersister(dataSourceSession, context, this);
			XsdClass xsdClass = new XsdClass(classModel, classKey, classObject, classPersister, xsdService);				
			// Other node kinds, such as a bare string or number, are skipped without being
			// digested.
			if( rootNode instanceof ArrayNode ) {
				for(int j=0; j<rootNode.size(); j++) {
					// The first element of a top-level array is digested against the class object
					// chosen for that document, and every further element into a new object.
					if (j > 0) xsdClass = new XsdClass(classModel, null, null, classPersister, xsdService);
					com.cyderex.xsd.json.digesters.JsonDocumentDigester digester = new com.cyderex.xsd.json.digesters.JsonDocumentDigester(((ArrayNode) rootNode).get(j), xsdClass);
					classObject = digester.digest();
					classKeys.addFrom(classObject);
				}
			} else if( rootNode instanceof ObjectNode ) {
				com.cyderex.xsd.json.digesters.JsonDocumentDigester digester = new com.cyderex.xsd.json.digesters.JsonDocumentDigester(rootNode, xsdClass);
				classObject = digester.digest();
				classKeys.addFrom(classObject);
			}				
		}
		
		
		
		if( getLog().isDebugEnabled() ){
			logDebug(new StringBuilder("Import done (").append( System.currentTimeMillis() - time ).append(" ms)").toString());	
		}
						
		if (dataSourceSession != null) {
			// Built once and reused for every role's connect call.
			PersisterHandler handler = createPersisterHandler(context);
			for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
				// Target keys come from parameters named "<id>.<roleId>.<keyAttributeId>"; for id
				// "imp", role "r1" and key "oid" the name is "imp.r1.oid". Roles without a valid
				// target key are left unconnected.
				ClassKey targetKey = getClassKeys(getId() + '.' + roleModel.getId() + '.', roleModel.getTargetClassModel(), context);
				if (ClassKey.isValid(targetKey)) {
					if( getLog().isTraceEnabled() ) {
						logTrace(new StringBuilder("Connecting imported object(s) along association-role ")
								.append( roleModel.getNameAndId() )
								.append(" to target(s) ")
								.append( targetKey ).toString()
						);
					}

					dataSourceSession.createPersister(roleModel, handler).connect(classKeys, targetKey);
				}
			}
		}
		
		// Reports the values of each key attribute of all imported objects, keyed by attribute id,
		// as in the plain import.
		for (AttributeModel keyAttribute : classKeys.getKeyAttributes()) {
			resultBean.put(keyAttribute.getId(), classKeys.getValues(keyAttribute));
		}	
	}
	
	/**
	 * Beans supplied under "<id>.entityBeans" take precedence. Otherwise each key read from
	 * "<id>.<keyAttributeId>" parameters is fetched from the session. Keys whose lookup returns
	 * null are dropped, so the list can be shorter than the key count. The returned list is
	 * unmodifiable.
	 */
	private List<Object> getClassObjects(NavigationContext context, DataSourceSession dataSourceSession) throws RTXException {
		Object[] classBeans = BeanHelper.asObjectArray(context.get(this.getId() + ".entityBeans", Scope.REQUEST));
		if (!ArrayUtils.isEmpty(classBeans)) {
			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder("Found ").append( classBeans.length ).append(" classBeans").toString());
			}
		
			return Collections.unmodifiableList(Arrays.asList(classBeans));
		}
		
		ClassKey key = getClassKeys(getId() + '.', classModel, context);
		if( getLog().isTraceEnabled() ){
			logTrace(new StringBuilder("Class key condition: ").append( key ) .toString());
		}
		// An empty key means no key parameters were given, and nothing is fetched.
		if ( key.isEmpty() ) {
			return Collections.emptyList();
		}
		List<Object> result = new ArrayList<Object>();		
		for (int i = 0, count = key.size(); i < count; i++) {
			ClassKey objectKey = key.getKeyAt(i);
			try {
				Object bean = dataSourceSession.get(classModel, objectKey);
				if (bean != null) {
					result.add(bean);
				}
			} catch (Throwable t) {
				throw new RTXException(new StringBuilder("Unable to fetch persistent bean for domain-class ")
						.append( classModel.getNameAndId() )
						.append(" having key ")
						.append( objectKey ).toString(), t);
			}
		}
		return Collections.unmodifiableList(result);
	}

	
	/**
	 * Fills one ClassKey with every key attribute of the given class, reading each value array
	 * from the request parameter prefix plus the attribute id. The caller checks emptiness or
	 * validity.
	 */
	private ClassKey getClassKeys(String paramPrefix, ClassModel classModel, NavigationContext context) throws RTXException {
		ClassKey key = ClassKey.of(classModel);
		for (AttributeModel keyAttribute : key.getKeyAttributes()) {
			String[] keyValues = BeanHelper.asStringArray(context.get(paramPrefix + keyAttribute.getId(), Scope.REQUEST));
			key.setAttribute(keyAttribute, keyValues);
		}
		return key;
	}
	
	/**
	 * The handler validates against the domain model when the operation decorator enables
	 * validation. It treats a role as cascade-delete when the default handler does or when the XSD
	 * service maps a path for that role. Any failure during creation is rethrown as an
	 * RTXException.
	 */
	protected PersisterHandler createPersisterHandler(NavigationContext context) throws RTXException {
		try {
			XsdService xsdService = XsdService.get(this);
		    final boolean validate = getAdapter(OperationDecoratorService.class).isDomainModelValidationEnabled();
		    return new ContextAwarePersisterHandler(this.domainModel, context, validate, getManager()) {
				@Override
				public boolean isCascadeDeleteRole(AssociationRoleModel role) {
					return super.isCascadeDeleteRole(role) || xsdService.getAssociationRoleXsdPath(role.getId()) != null;
				}
		    };
		} catch (Throwable t) {
			throw new RTXException("An error occurred creating the persister handler", t);
		}
  }
}
