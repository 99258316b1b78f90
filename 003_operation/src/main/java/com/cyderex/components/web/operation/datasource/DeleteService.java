/*
 * Deletes the domain-class instances matched by a configured query, inside one data source
 * session. The constructor reads the required class, the optional query and an optional
 * pipe-separated list of extra cascade roles. execute gathers every matched instance into a class
 * key and hands it to a persister for deletion, then commits. The persister uses the handler from
 * createPersisterHandler, so the configured roles are cascaded alongside those the base handler
 * already cascades. Any failure rolls the session back and yields a failed operation bean.
 */
package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ContextAwarePersisterHandler;
import com.cyderex.rtx.datasource.OperationDataSourceService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A service that implements the delete component (database model) client service
 * interface.
 * 
 */
public class DeleteService extends
		OperationDataSourceService {
	/* the class */
	private final ClassModel classModel;
	/* the data query*/
	private final Query query;
	/* the rolesfor cascade delete */
	private final Set<AssociationRoleModel> cascadeDeleteRoles;

    /**
     * Creates a new service according to the given descriptor.
     *
	 * @param id the service id
     * @param rtx the RTX manager
     * @param descr the descriptor
     * @throws RTXException if the service could not be created
     */
	public DeleteService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		classModel = domainModel.getClassModel(DescriptorHelper.getChildValue(descr, "Class", true, this));
		query = createQuery(DescriptorHelper.getChild(descr, "Query", false, this));
		Set<AssociationRoleModel> roles = new HashSet<AssociationRoleModel>();
		String cascadeDeleteRolesStr = DescriptorHelper.getChildValue(descr, "CascadeDeleteRoles", false, this);
		if(!StringUtils.isBlank(cascadeDeleteRolesStr)) {
			// Splits on "|", so "roleA|roleB" looks up two roles; a blank or missing value leaves
			// the set empty and adds no extra cascading.
			for(String roleId: StringUtils.split(cascadeDeleteRolesStr, "|")) {
				roles.add(domainModel.getAssociationRoleModel(roleId));				
			}
		}
		this.cascadeDeleteRoles = Collections.unmodifiableSet(roles);
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);
			// Deletion happens only when the query has conditions and the empty policy does not
			// apply; otherwise no session is opened and the untouched default bean is returned.
			if(Queries.hasConditions(query) && !Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
				dataSourceSession = getDataSource().openSession(getTransactionHandler(context));
				ClassKey classKey = ClassKey.of(classModel);
				// The loop body is empty because each result is added to the key in the update
				// clause, so the key ends up holding every matched instance.
				for(ResultIterator<?> iterator = dataSourceSession.iterate(query, queryContext); iterator.hasNext(); classKey.add(iterator.next())) {
					;
				}
				String code = "success.Not Found";
				// The not-found code is set only when nothing matched and the decorator has a
				// primary outgoing link for that code; the delete and commit below still run with
				// the empty key.
				if(classKey.isEmpty() && !StringUtils.isBlank(getAdapter(OperationDecoratorService.class).getPrimaryOutgoingLink(code))) {
					bean.setResultCode(code);
				}
				PersisterHandler handler = createPersisterHandler(context);
				dataSourceSession.createPersister(classModel, handler).delete(classKey);
				dataSourceSession.commit();
			}
			return bean;
		} catch (Throwable t) {
			rollbackSession(dataSourceSession);
			logError("Could not execute delete component service",
					t);
			return new DefaultOperationBean(false);
		} finally {
			closeSession(dataSourceSession);
		}		
	}

	@Override
	protected PersisterHandler createPersisterHandler(NavigationContext context)
			throws RTXException {
		try {
        	boolean validate = 
        		getAdapter(OperationDecoratorService.class).isDomainModelValidationEnabled();
			// The handler is built per call with the navigation context and the decorator's
			// validation flag.
			return new ContextAwarePersisterHandler(domainModel, context, validate, getManager()) {
				@Override
				public boolean isCascadeDeleteRole(AssociationRoleModel role) {
					if(super.isCascadeDeleteRole(role)) {
	        			return true;
	    			}
					if(cascadeDeleteRoles.contains(role)) {
	        			return true;
	    			}
	    			return false;
				}				
			};
		} catch (Throwable t) {
			throw new RTXException("An error occurred creating the persister handler", t);
		}
	}
}
