/*
 * Updates instances of one domain class from request-scoped parameters named
 * "<serviceId>.<attributeOrRole>", either once or in bulk, one pass per array element. The
 * constructor fixes which attributes and roles are writable and collects every parameter name the
 * service reads. execute runs either update or bulkUpdate against a single session, accumulating
 * the keys of all updated instances, then commits. update assembles the new attribute values and
 * role targets and looks up the instances to change, either through the optional condition query
 * or from key parameters. Entity beans passed in "<id>.entityBeans" are first flattened into the
 * same request parameters by convertToContextParameters.
 */
package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.BlobWithName;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ClassBeanConverter;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.ContextAwareWork;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.Work;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.OperationDataSourceService;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A service that implements the update component (database model) client
 * service interface.
 * 
 */
public class UpdateService extends
		OperationDataSourceService {
	/* the class */
	private final ClassModel classModel;
	/* the classModel attributes */
	private final Set<AttributeModel> attributes;
	/* the association roles */
	private final Set<AssociationRoleModel> associationRoles;
	/* the parameters */
	private final Set<String> parameters;
	/* bulk update */
	private final boolean bulk;
	/* the condition query selecting the instances to update */
	private final Query conditionQuery;

    /**
     * Creates a new service according to the given descriptor.
     *
	 * @param id the service id
     * @param rtx the RTX manager
     * @param descr the descriptor
     * @throws RTXException if the service could not be created
     */
	public UpdateService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		classModel = domainModel.getClassModel(DescriptorHelper.getChildValue(descr, "Class", true, this));
		// Bulk mode is on only when the Bulk child's text is exactly "true".
		bulk = "true".equals(descr.valueOf("Bulk"));
		conditionQuery = createQuery(DescriptorHelper.getChild(descr, "Query", false, this));
		Set<String> tempParameters = new HashSet<String>();
		Set<AttributeModel> tempAttributes = new HashSet<AttributeModel>();
		Set<AssociationRoleModel> tempAssociationRoles = new HashSet<AssociationRoleModel>();
		// parameters lists every request name this service reads; bulkUpdate uses it both to count
		// input objects and to pick each pass's element.
		tempParameters.add(getId() + ".entityBeans");
		tempParameters.addAll(Queries.getAllParameters(conditionQuery, domainModel));
		String parameterPrefix = getId() + '.';
		for(AttributeModel attribute: classModel.getAttributes()) {
			if(attribute.isKey()) { // the key lookup reads "<id>.<keyId>" whether or not the key is modifiable
				tempParameters.add(parameterPrefix + attribute.getId());
			}
			// Only modifiable attributes are written; a blob attribute also gets a
			// "<id>.<attr>_name" parameter for a custom file name.
			if(attribute.isModifiable()) {
				tempAttributes.add(attribute);
				tempParameters.add(parameterPrefix + attribute.getId());
				if(attribute instanceof BlobAttributeModel) {
					tempParameters.add(parameterPrefix + attribute.getId() + "_name");
				}
			}
		}
		for(AssociationRoleModel roleModel: classModel.getOutgoingRoles()) {
			if(roleModel.isModifiable()) {
				tempAssociationRoles.add(roleModel);
				String roleParamPrefix = parameterPrefix + roleModel.getId() + '.';
				// A modifiable role reads one parameter per key attribute of its target class,
				// named "<id>.<role>.<keyAttr>".
				for(String attributeId: roleModel.getTargetClassModel().getKeyAttributeIds()) {
					tempParameters.add(roleParamPrefix + attributeId);					
				}				
			}
		}
		this.parameters = Collections.unmodifiableSet(tempParameters);
		this.attributes = Collections.unmodifiableSet(tempAttributes);
		this.associationRoles = Collections.unmodifiableSet(tempAssociationRoles);
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		DataSourceSession dataSourceSession = null;
		try {
			dataSourceSession = getDataSource().openSession(getTransactionHandler(context));
			ClassKey outputKey = ClassKey.of(classModel);
			if(bulk) {
				this.bulkUpdate(dataSourceSession, context, outputKey);
			} else {
				// In single mode only the first entity bean is converted; any further beans are
				// ignored.
				Object[] inputClassBeans = BeanHelper.asObjectArray(context.get(getId() + ".entityBeans", Scope.REQUEST));
				if(!ArrayUtils.isEmpty(inputClassBeans)) {
					convertToContextParameters(inputClassBeans[0], context);
				}
				this.update(dataSourceSession, context, outputKey);
			}
			// For each key attribute the bean gets "<keyId>Array" holding the values of all
			// updated instances.
			for(AttributeModel keyAttribute: outputKey.getKeyAttributes()) {
				bean.put(keyAttribute.getId() + "Array", outputKey.getValues(keyAttribute));
			}
			String code = "success.Not Found";
			// The not-found code is set only when no instance was updated and the decorator links
			// that code; the commit still follows.
			if(outputKey.isEmpty() && !StringUtils.isBlank(getAdapter(OperationDecoratorService.class).getPrimaryOutgoingLink(code))) {
				bean.setResultCode(code);
			}
			dataSourceSession.commit();
			return bean;
		} catch (Throwable t) {
			rollbackSession(dataSourceSession);
			logError("Could not execute modify component service",
					t);
			return new DefaultOperationBean(false);
		} finally {
			closeSession(dataSourceSession);
		}
	}

	/**
	 * Executes a bulk update using the request scoped parameter matching the id convention.
	 * @param dataSourceSession the data source session
	 * @param context the navigation context
	 * @param outputKey the output class key 
	 * @throws RTXException
	 */
	private void bulkUpdate(final DataSourceSession dataSourceSession, NavigationContext context, final ClassKey outputKey) throws RTXException {
		// try to find a non null array value an determine the number of input objects
		final Object[] inputClassBeans = BeanHelper.asObjectArray(context.get(getId() + ".entityBeans", Scope.REQUEST));
		// Empty arrays are ignored, while a null, non-array or one-element value makes the count
		// at least 1. The first longer array sets the count, and any later longer array must match
		// it: [a,b,c] gives 3, [x] keeps 3, and [p,q] throws.
		int objectCount = 0;
		for(String parameter: parameters) {
			Object value = context.get(parameter, Scope.REQUEST);
			if(value != null && value.getClass().isArray()) {
				int length = BeanHelper.getLengthAsArray(value);
				if(length == 1) {
					objectCount = Math.max(objectCount, 1);
				} else if(length == 0 || objectCount > 1) {
					if(length != 0 && length != objectCount) {
						throw new RTXException("Lengths of input arrays differ (parameter: " + parameter + " " + length + "!=" + objectCount + ")");					
					} 
				} else {
					objectCount = length;
				}
			} else if(objectCount == 0) {
				objectCount = 1;
			}
		} 
		for(int i = 0; i < objectCount; ++i) {
			final int index = i;			
			// Each pass runs as a ContextAwareWork, so the per-pass values are written to
			// workContext rather than set directly on the caller's context.
			Work<Object> work = new ContextAwareWork<Object>() {
				@Override
				protected Object doExecute(
						NavigationContext workContext, RTXManager rtx)
						throws RTXException {
					for(String parameter: parameters) {
						Object value = workContext.get(parameter, Scope.REQUEST);
						if(value != null && value.getClass().isArray()) {
							// An array longer than one yields its element at this pass's index,
							// and a one-element array yields that element on every pass. Empty
							// arrays are left as they are.
							int length = Array.getLength(value);
							if(length > 1) {
								workContext.set(parameter, Array.get(value, index), Scope.REQUEST);
							} else if(length == 1) {
								workContext.set(parameter, Array.get(value, 0), Scope.REQUEST);
							}
						} else {
							workContext.set(parameter, value, Scope.REQUEST);
						}  							
					}
					// entityBeans is one of the parameters, so its length already took part in
					// objectCount; like other one-element arrays, a single bean serves every pass.
					if(!ArrayUtils.isEmpty(inputClassBeans)) {
						UpdateService.this.convertToContextParameters(inputClassBeans[inputClassBeans.length == 1 ? 0 : index], workContext);
					}
					// All passes share the caller's session and output key, so every update is
					// committed or rolled back together by execute.
					UpdateService.this.update(dataSourceSession, workContext, outputKey);
					return null;
				}				
			};
			work.execute(context, getManager());
		}		
	}
	
	/**
	 * Executes an update using the singular, request scoped parameter matching the id convention.
	 * @param dataSourceSession the data source session
	 * @param context the navigation context
	 * @param outputKey the output class key 
	 * @throws RTXException
	 */
	private void update(DataSourceSession dataSourceSession, NavigationContext context, ClassKey outputKey) throws RTXException {
		String parameterPrefix = getId() + '.';
		ClassData classData = new ClassData();
		for(AttributeModel attribute: attributes) {
			// A missing parameter leaves the attribute unchanged, while the literal "$$NULL$$"
			// explicitly sets it to null.
			Object value = BeanHelper.asObject(context.get(parameterPrefix + attribute.getId(), Scope.REQUEST));
			if(value == null) {
				continue;
			} else if("$$NULL$$".equals(value)) {
				value = null;
			} else if(attribute instanceof BlobAttributeModel) {
				// Blob input is wrapped by BlobFactory, and a non-blank custom name wraps it again
				// so the stored blob carries that name.
				Object blob = BlobFactory.newBlob(value, domainModel);
				String customName = Blobs.getBlobName(context.get(parameterPrefix + attribute.getId() + "_name", Scope.REQUEST));
				if(!StringUtils.isBlank(customName)) {
					blob = new BlobWithName(customName, (Blob) blob);
				}
				value = blob;
			}
			classData.set(attribute, value);
		}
		roles:
		for(AssociationRoleModel role: associationRoles) {
			String roleParameterPrefix = parameterPrefix + role.getId() + '.';
			ClassKey targetClassKey = ClassKey.of(role.getTargetClassModel());
			// A role is disconnected only when every key parameter is present but reported empty
			// by isNullOrEmptyObject; a non-empty value sets that key attribute, and any missing
			// one skips the role entirely.
			boolean disconnect = true;
			for(AttributeModel keyAttribute: targetClassKey.getKeyAttributes()) {
				Object value = context.get(roleParameterPrefix + keyAttribute.getId(), Scope.REQUEST);
				if(value == null) {
					// leave the role untouched if attribute parameter not set
					continue roles;
				} else if(!isNullOrEmptyObject(value)) {
					// do not disconnect if attribute parameter is not empty
					targetClassKey.setAttribute(keyAttribute, value);
					disconnect = false;
				}
			}
			if(disconnect) {
				targetClassKey.clear();
			}
			classData.set(role, targetClassKey);
		}
		try {
			// The key is computed after all values are read, so a failure in the query or
			// persister is reported as one wrapped exception naming the class.
			ClassKey updateKey = computeUpdateKey(dataSourceSession, context);
			PersisterHandler handler = createPersisterHandler(context);
			dataSourceSession.createPersister(classModel, handler).update(updateKey, classData);
			outputKey.add(updateKey);
		} catch (Throwable t) {
			throw new RTXException("Unable to update class instance for domain-class " + classModel.getNameAndId(), t);
		}
	}
	
	private ClassKey computeUpdateKey(DataSourceSession dataSourceSession, NavigationContext context) throws RTXException {
		ClassKey updateKey = ClassKey.of(classModel);
		if(conditionQuery != null) {
			try {
				// With a condition query, every matching instance is updated with the same data.
				ResultIterator<Object> iterator = dataSourceSession.iterate(conditionQuery, createQueryContext(context));
				while(iterator.hasNext()) {
					updateKey.add(iterator.next()); 
				}
			} catch(Throwable t) {
				throw new RTXException("Unable to compute update key values", t);
			}
		} else {
			// fall back to key building via id parameters
			String parameterPrefix = getId() + '.';
			for(AttributeModel keyAttribute: classModel.getKeyAttributes()) {
				// Without a query, the key comes from "<id>.<keyId>" parameters, which the
				// constructor registered for every key attribute.
				updateKey.setAttribute(keyAttribute, context.get(parameterPrefix + keyAttribute.getId(), Scope.REQUEST));
			}
		}
		return updateKey;
	}
	
	private void convertToContextParameters(Object classBean, NavigationContext context) throws RTXException {
		// The converter writes the bean's values as request parameters with key-attribute
		// conversion turned off, so update reads them through the same names used for plain
		// parameters.
		ClassBeanConverter classBeanConverter = new ClassBeanConverter(classModel, this);
		classBeanConverter.setConvertEmptyRelKeyToNullParameter(true);
		classBeanConverter.setConvertKeyAttributes(false);
		classBeanConverter.convertToContextParameters(classBean, context, Scope.REQUEST);
	}
}
