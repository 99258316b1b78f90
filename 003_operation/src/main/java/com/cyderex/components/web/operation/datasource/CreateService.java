/*
 * Creates instances of one domain class from request-scope parameters named
 * "<serviceId>.<attributeId>", role key parameters and optional entity beans, optionally deleting
 * all instances first. Single mode creates at most one object. Bulk mode derives a pass count from
 * array-valued parameters and runs one create per pass, giving each the matching array element.
 * Each create builds ClassData, may skip blank records, persists, connects explicit roles and
 * appends key and blob values to a shared MultiValueMap. execute turns the parameters and that map
 * into "...Array" result entries and commits, or rolls back and returns a failed bean.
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
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ClassBeanConverter;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.context.ContextAwareWork;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.Work;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.OperationDataSourceService;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service for entity creation.
 */
public class CreateService extends OperationDataSourceService {
	private final ClassModel classModel;
	/**
	 * Only attributes that report themselves modifiable; create reads one parameter per entry.
	 */
	private final Set<AttributeModel> attributes;
	/**
	 * Only modifiable outgoing roles; their target key values are read as parameters.
	 */
	private final Set<AssociationRoleModel> associationRoles;
	/**
	 * Every request parameter name the service reads; bulkCreate uses it both to size the passes
	 * and to slice values per pass.
	 */
	private final Set<String> parameters;
	private final boolean bulk;
	private final boolean skipBlankRecords;
	/**
	 * Property ids from the "NotBlank" child, split on "|". For example, "name|code" gives {name,
	 * code}.
	 */
	private final Set<String> notBlankPropertyIds;
	private final boolean deleteAllBefore;

	public CreateService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		classModel = domainModel.getClassModel(DescriptorHelper.getChildValue(descr, "Class", true, this));
		deleteAllBefore = "true".equals(descr.valueOf("DeleteAllBefore"));
		bulk = "true".equals(descr.valueOf("Bulk"));
		skipBlankRecords = "true".equals(descr.valueOf("SkipBlankRecords"));
		String notBlankIds[] = StringUtils.split(DescriptorHelper.getChildValue(descr, "NotBlank", false, this), "|");
		this.notBlankPropertyIds = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(notBlankIds)));
		Set<String> tempParameters = new HashSet<String>();
		Set<AttributeModel> tempAttributes = new HashSet<AttributeModel>();
		Set<AssociationRoleModel> tempAssociationRoles = new HashSet<AssociationRoleModel>();
		// Listing the entity-beans parameter here makes its array length count toward the bulk
		// pass count.
		tempParameters.add(getId() + ".entityBeans");
		String parameterPrefix = getId() + '.';
		for (AttributeModel attribute : classModel.getAttributes()) {
			if (attribute.isModifiable()) {
				tempAttributes.add(attribute);
				tempParameters.add(parameterPrefix + attribute.getId());
				if (attribute instanceof BlobAttributeModel) {
					// Blob attributes get an extra "<id>_name" parameter carrying an optional
					// custom blob name.
					tempParameters.add(new StringBuilder(parameterPrefix)
							.append(attribute.getId()).append("_name")
							.toString());
				}
			}
		}
		for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
			if (roleModel.isModifiable()) {
				tempAssociationRoles.add(roleModel);
				// Role key parameters look like "<serviceId>.<roleId>.<keyAttributeId>", one per
				// key attribute of the target class.
				String roleParamPrefix = parameterPrefix + roleModel.getId() + '.';
				for( String attributeId : roleModel.getTargetClassModel().getKeyAttributeIds() ) {
					tempParameters.add(roleParamPrefix + attributeId);
				}
			}
		}
		parameters = Collections.unmodifiableSet(tempParameters);
		attributes = Collections.unmodifiableSet(tempAttributes);
		associationRoles = Collections.unmodifiableSet(tempAssociationRoles);
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		DataSourceSession dataSourceSession = null;
		try {
			dataSourceSession = getDataSource().openSession(getTransactionHandler(context));
			if( deleteAllBefore ) {
				// The bulk delete is committed on its own, before any object is created.
				dataSourceSession.createPersister(classModel, null).deleteAll();
				dataSourceSession.commit();
			}
			MultiValueMap outputMap = new MultiValueMap();
			List<Object> createdObjects = new ArrayList<Object>();

			if (bulk) {
				createdObjects.addAll(bulkCreate(dataSourceSession, context, outputMap));
			} else {
				// Outside bulk mode only the first entity bean is converted; any others are
				// ignored.
				Object inputClassBeans[] = BeanHelper.asObjectArray(context.get(getId() + ".entityBeans", Scope.REQUEST));
				if (!ArrayUtils.isEmpty(inputClassBeans)) {
					convertToContextParameters(inputClassBeans[0], context);
				}
				Object newObj = create(dataSourceSession, context, outputMap);
				if (newObj != null) {
					createdObjects.add(newObj);
				}
			}
			logKeys("", createdObjects, classModel, context);
			String parameterPrefix = getId() + '.';
			for (AttributeModel attribute : attributes) {
				// computeOutputValue expands a single input value to one entry per created object,
				// so each "<attrId>Array" matches the created count.
				bean.put(attribute.getId() + "Array", computeOutputValue(context.get(parameterPrefix + attribute.getId(), Scope.REQUEST), createdObjects.size()));
			}
			// Each key in outputMap holds one value per created object, collected by create, and
			// becomes a "<id>Array" entry.
			Iterator<?> iter = outputMap.keySet().iterator();
			while( iter.hasNext() ) {
				Object key = iter.next();
				bean.put(key + "Array", outputMap.getCollection(key).toArray());
			}
			dataSourceSession.commit();
			return bean;
		} catch (Throwable t) {
			rollbackSession(dataSourceSession);
			logError("Could not execute create component service", t);
			return new DefaultOperationBean(false);
		} finally {
			closeSession(dataSourceSession);
		}
	}

	/**
	 * Restores the structure of output parameters: a single value (or an
	 * array of length 1) is duplicated once per created object, longer arrays
	 * are returned unchanged and empty arrays become null.
	 */
	private static Object computeOutputValue(Object value, int size) {
		if (value == null || size == 1) {
			return value;
		}
		if (value.getClass().isArray()) {
			if( ((Object[])value).length == 0 ) {
				return null;
			}
			else if( ((Object[])value).length > 1 ) {
				return value;
			}
			value = ((Object[])value)[0];
		}
		// A scalar with size 0 yields an empty array; size 3 with "x" yields {"x","x","x"}.
		Object values[] = new Object[size];
		for( int i=0; i<values.length; i++ ) {
			values[i] = value;
		}
		return values;
	}

	private List<Object> bulkCreate(final DataSourceSession dataSourceSession, final NavigationContext context, final MultiValueMap outputMap) throws RTXException {
		Object inputClassBeans[] = BeanHelper.asObjectArray(context.get(getId() + ".entityBeans", Scope.REQUEST));
		/*
		 * For every input parameter we calculate the input array length.
		 * The first array longer than 1 defines the amount of passes and all
		 * other arrays must have this length, length 0 or 1, or be no array.
		 * If there are only single values or arrays of length 1 the component
		 * is executed once. At each pass the i-th elements of the arrays
		 * are used as input parameters
		 */
		int objectCount = 0;
		// Trace: a = {1,2,3}, b = "x", c = {} gives 3 passes whatever the set order. A further
		// array of length 2 throws. A null or scalar value forces at least one pass. Only when
		// every parameter is an empty array does objectCount stay 0, so nothing is created.
		for (String parameter : parameters) {
			Object value = context.get(parameter, Scope.REQUEST);
			if (value != null && value.getClass().isArray()) {
				int length = BeanHelper.getLengthAsArray(value);
				if (length == 1) {
					objectCount = Math.max(objectCount, 1);
				} else if (length == 0 || objectCount > 1) {
					if (length != 0 && length != objectCount) {
						throw new RTXException("Lengths of input arrays differ (parameter: " + parameter + " " + length + "!=" + objectCount + ")");
					}
				} else {
					objectCount = length;
				}
			} else {
				if (objectCount == 0) {
					objectCount = 1;
				}
			}
		}
		List<Object> createdObjects = new ArrayList<Object>();
		for (int i = 0; i < objectCount; i++) {

			final int index = i;
			// In each pass, arrays longer than 1 give their index-th element, arrays of length 1
			// give their sole element, and scalars are set as they are. Empty arrays are left
			// unchanged.
			Work<Object> work = new ContextAwareWork<Object>() {

				@Override
				@SuppressWarnings("boxing")
				protected Object doExecute(NavigationContext workContext, RTXManager rtx) throws RTXException {
					for (String parameter : parameters) {
						Object value = workContext.get(parameter, Scope.REQUEST);
						if (value != null && value.getClass().isArray()) {
							int length = Array.getLength(value);
							if (length > 1) {
								workContext.set(parameter, Array.get(value, index), Scope.REQUEST);
							} else if (length == 1) {
								workContext.set(parameter, Array.get(value, 0), Scope.REQUEST);
							}
						} else {
							workContext.set(parameter, value, Scope.REQUEST);
						}
					}
					if (!ArrayUtils.isEmpty(inputClassBeans)) {
						// A single entity bean is reused for every pass; otherwise the index-th
						// bean is used. Conversion runs after slicing, so what it writes is what
						// create reads.
						convertToContextParameters(inputClassBeans[inputClassBeans.length == 1 ? 0 : index], workContext);
					}
					return create(dataSourceSession, workContext, outputMap);
				}
			};
			Object newObj = work.execute(context, getManager());
			// Null means create skipped a blank record; such passes add nothing to the result.
			if (newObj != null) {
				createdObjects.add(newObj);
			}
		}
		return createdObjects;
	}

	private Object create(DataSourceSession dataSourceSession, NavigationContext context, MultiValueMap outputMap) throws RTXException {
		String parameterPrefix = getId() + '.';
		ClassData classData = new ClassData();
		
		Set<String> valorizedPropIds = new HashSet<String>();
		for (AttributeModel attribute : attributes) {
			Object value = BeanHelper.asObject(context.get(parameterPrefix + attribute.getId(), Scope.REQUEST));
			// The "$$NULL$$" marker is treated like a missing value, and the attribute is left
			// unset in ClassData.
			if (value == null || "$$NULL$$".equals(value)) {
				continue;
			}

			if (attribute instanceof BlobAttributeModel) {
				// Blob attributes are wrapped through BlobFactory; a null blob skips the
				// attribute. A non-blank "_name" parameter wraps it with that name.
				Object blob = BlobFactory.newBlob(value, domainModel);
				if (blob == null) {
					continue;
				}
				
				String customName = Blobs.getBlobName(context.get(new StringBuilder(parameterPrefix).append(attribute.getId()).append("_name").toString(), Scope.REQUEST));
				if (!StringUtils.isBlank(customName)) {
					blob = new BlobWithName(customName, (Blob)blob);
				}
				value = blob;
			}

			classData.set(attribute, value);
			// valorizedPropIds collects attributes holding a non-null, non-empty value, and is
			// filled only when blank records are skipped.
			if (skipBlankRecords && !BeanHelper.isNullOrEmptyString(value) ) {
				valorizedPropIds.add(attribute.getId());
			}
		}
		// With no NotBlank list, a record is skipped when every attribute is blank. With a list,
		// removeAll returns true only if a listed id has a value. For example, NotBlank
		// {name,code} with only code set is created; with neither set it is skipped.
		if (skipBlankRecords) {
			if (notBlankPropertyIds.isEmpty() && valorizedPropIds.isEmpty()) {
				return null;
			}
			if (!notBlankPropertyIds.isEmpty() && !new HashSet<String>(notBlankPropertyIds).removeAll(valorizedPropIds)) {
				return null;
			}
		}

		Map<AssociationRoleModel,ClassKey> explicitConnects = new HashMap<AssociationRoleModel,ClassKey>();
		for (AssociationRoleModel role : associationRoles) {
			String roleParameterPrefix = parameterPrefix + role.getId() + '.';

			// A role is ignored when any target key value is null or empty. Single-cardinality
			// roles reduce the value to one object first.
			ClassKey targetClassKey = ClassKey.of(role.getTargetClassModel());
			for (AttributeModel keyAttribute : targetClassKey.getKeyAttributes()) {
				Object value = context.get(roleParameterPrefix + keyAttribute.getId(), Scope.REQUEST);
				if (role.getMaxCard() == Cardinality.SINGLE) {
					value = BeanHelper.asObject(value);
				}
				if (isNullOrEmptyObject(value)) {
					targetClassKey = null;
					break;
				}
				targetClassKey.setAttribute(keyAttribute, value);
			}
			if( targetClassKey != null ) {
				// Direct multi-valued roles are stored in ClassData and persisted by create
				// itself. Every other role is connected afterwards through its own role persister.
				if( role.isDirect() && Cardinality.MULTIPLE == role.getMaxCard() ) {
					classData.set(role, targetClassKey);
				}
				else {
					explicitConnects.put(role, targetClassKey);
				}
			}
		}
		try {
			PersisterHandler handler = createPersisterHandler(context);
			Object classInstance = dataSourceSession.createPersister(classModel, handler).create(classData);
			// The key read back from the persisted instance is the source for explicit connections
			// and for the key outputs.
			ClassKey classKey = ClassKey.of(classModel).addFrom(classInstance);
			for( Map.Entry<AssociationRoleModel, ClassKey> entry : explicitConnects.entrySet() ) {
				try {
					dataSourceSession.createPersister(entry.getKey(), handler).connect(classKey, entry.getValue());
				} catch (Throwable t) {
					throw new RTXException("Unable to connect the new class instance along association-role" + entry.getKey().getNameAndId(), t);
				}
			}
			// Each created object appends its blob property values and key values to outputMap;
			// execute later turns these into arrays.
			for (BlobAttributeModel blobAttribute : classModel.getBlobAttributes()) {
				outputMap.put(blobAttribute.getId(), BeanHelper.getBeanProperty(classInstance, blobAttribute.getPropertyName(), this));
			}
			for (AttributeModel attribute : classKey.getKeyAttributes()) {
				outputMap.put(attribute.getId(), classKey.get(attribute));
			}
			return classInstance;
		} catch (Throwable t) {
			throw new RTXException("Unable to create new class instance for domain-class " + classModel.getNameAndId(), t);
		}

	}

	/**
	 * The converter writes the bean's properties into request scope. Empty relation keys become
	 * null parameters, key attributes are included and the readable flag is forced.
	 */
	private void convertToContextParameters(Object classBean, NavigationContext context) throws RTXException {
		ClassBeanConverter classBeanConverter = new ClassBeanConverter(classModel, this);
		classBeanConverter.setConvertEmptyRelKeyToNullParameter(true);
		classBeanConverter.setConvertKeyAttributes(true);
		classBeanConverter.setForceReadableFlag(true);
		classBeanConverter.convertToContextParameters(classBean, context, Scope.REQUEST);
	}

}
