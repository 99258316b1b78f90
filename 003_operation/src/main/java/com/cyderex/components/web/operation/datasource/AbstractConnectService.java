/*
 * Links or unlinks domain objects along one association role named in the descriptor. The
 * constructor resolves the role, a required source query, a required target query and an optional
 * disconnect-target query. execute resolves each query to a ClassKey in one data-source session.
 * It then disconnects the sources from either the disconnect targets or the targets, connects the
 * sources to the targets, fills the result bean with both keys and commits. Any failure rolls back
 * and yields a failed bean. Subclasses change behaviour through the doConnect and doDisconnect
 * hooks.
 */
package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.OperationDataSourceService;

import org.dom4j.Element;

public abstract class AbstractConnectService extends OperationDataSourceService {
	private final AssociationRoleModel associationRoleModel;
	private final Query sourceQuery;
	private final Query targetQuery;

	private final Query dtargetQuery;

	private final boolean automaticDisconnect;

	public AbstractConnectService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		this.associationRoleModel = domainModel.getAssociationRoleModel(DescriptorHelper.getChildValue(descr, "AssociationRole", true, this));

		this.sourceQuery = createQuery(DescriptorHelper.getChild(descr, "SourceQuery", true, this));
		this.targetQuery = createQuery(DescriptorHelper.getChild(descr, "TargetQuery", true, this));

		Element dtargetQueryElem =  DescriptorHelper.getChild(descr, "DisconnectTargetQuery", false, this);
		if( dtargetQueryElem != null ) {
			this.dtargetQuery = createQuery(dtargetQueryElem);
			// The disconnect keys go to the same role persister as the target keys, so both
			// queries must bind the same domain class.
			if( !dtargetQuery.getDataBinding().equals(targetQuery.getDataBinding()) ) {
				throw new RTXException("Target and Disconnect Target domain classes must be the same.");
			}
			// Only the exact text "true" in the automaticDisconnect attribute enables it; a
			// missing attribute gives false.
			this.automaticDisconnect = "true".equals(dtargetQueryElem.valueOf("@automaticDisconnect"));
		}
		else {
			this.dtargetQuery = null;
			this.automaticDisconnect = false;
		}
		
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		DataSourceSession dataSourceSession = null;
		try {
			// A query without conditions makes the call return a successful empty bean before any
			// session is opened.
			if (!Queries.hasConditions(sourceQuery) || !Queries.hasConditions(targetQuery)) {
				logDebug("No source or target conditions found: no actions performed");
				return bean;
			}
			
			dataSourceSession = getDataSource().openSession(getTransactionHandler(context));
			QueryContext queryContext = createQueryContext(context);
			ClassKey sourceKey = getClassKey(sourceQuery, queryContext, dataSourceSession);
			ClassKey targetKey = getClassKey(targetQuery, queryContext, dataSourceSession);
			// An empty source key returns the successful bean without committing; the finally
			// block still closes the session.
			if( sourceKey.isEmpty() ) {
				return bean;
			}
			if( automaticDisconnect ) {
				// The id of the first condition of the disconnect-target query becomes a prefix.
				// Each source key attribute is stored in request scope as
				// "<conditionId>.<attributeId>" with all its values. These parameters are set
				// before the disconnect-target key is fetched on the next step. The query must
				// have at least one condition for get(0).
				String paramPrefix = dtargetQuery.getSelector().getConditions().get(0).getId() + '.'  ;
				for( AttributeModel keyAtt :  sourceKey.getKeyAttributes() ) {
					context.set(paramPrefix + keyAtt.getId(), sourceKey.getValues(keyAtt), Scope.REQUEST);
				}
			}
			// Null when no disconnect-target query is configured, because getClassKey returns null
			// for a null query.
			ClassKey dtargetKey = getClassKey(dtargetQuery, queryContext, dataSourceSession);

			if (getLog().isTraceEnabled()) {
				logTrace("Found " + sourceKey.size() + " source objects");
				if( dtargetKey != null ) {
					logTrace("Found " + dtargetKey.size() + " disconnect target objects");
				}
				logTrace("Found " + targetKey.size() + " target objects");
				logKeys("SOURCE", sourceKey, associationRoleModel.getSourceClassModel(), context);
				if( dtargetKey != null ) {
					logKeys("DISCONNECTTARGET", dtargetKey, associationRoleModel.getTargetClassModel(), context);
				}
				logKeys("TARGET", targetKey, associationRoleModel.getTargetClassModel(), context);
			}
			PersisterHandler handler = createPersisterHandler(context);
			AssociationRolePersister rolePersister = dataSourceSession.createPersister(associationRoleModel, handler);
			// Without a disconnect-target query, the target objects themselves are disconnected
			// before being connected again. With one, only its matches are disconnected, and an
			// empty match skips disconnecting.
			if( dtargetKey == null ) {
				doDisconnect(sourceKey, targetKey, rolePersister);
			}
			else if( !dtargetKey.isEmpty() ) {
				doDisconnect(sourceKey, dtargetKey, rolePersister);
			}
			if( !targetKey.isEmpty() ) {
				doConnect(sourceKey, targetKey, rolePersister);
			}
			// Output keys are "source" or "target" followed by the attribute id. For example, key
			// attribute "id" gives "sourceid" mapped to all source values.
			for (AttributeModel keyAttribute : sourceKey.getKeyAttributes()) {
				bean.put("source" + keyAttribute.getId(), sourceKey.getValues(keyAttribute));
			}
			for (AttributeModel keyAttribute : targetKey.getKeyAttributes()) {
				bean.put("target" + keyAttribute.getId(), targetKey.getValues(keyAttribute));
			}
			dataSourceSession.commit();
			return bean;
		} catch (Throwable t) {
			rollbackSession(dataSourceSession);
			logError("Could not execute selector component service", t);
			return new DefaultOperationBean(false);
		} finally {
			closeSession(dataSourceSession);
		}
	}

	/**
	 * Builds an empty key for the class the query binds. If the empty policy applies it is
	 * returned without running the query; otherwise every result object is added. A null query
	 * yields null, and any failure is wrapped with the class name and id.
	 */
	protected ClassKey getClassKey(Query query, QueryContext queryContext, DataSourceSession dataSourceSession) throws RTXException {
		if( query == null ) {
			return null;
		}
		ClassModel classModel = domainModel.getClassModel(query.getDataBinding());
		try {
			ClassKey classKey = ClassKey.of(classModel);
			if (Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
				return classKey;
			}
			ResultIterator<Object> iterator = dataSourceSession.iterate(query, queryContext);
			while (iterator.hasNext()) {
				classKey.add(iterator.next());
			}
			return classKey;
		} catch (Throwable t) {
			throw new RTXException("Unable to fetch data for domain-class " + classModel.getName() + "[" + classModel.getId() + "]", t);
		}
	}

	/**
	 * Hook called by execute only when the target key is non-empty; subclasses may override it.
	 */
	protected void doConnect(ClassKey sourceKey, ClassKey targetKey, AssociationRolePersister rolePersister) throws Throwable {
		rolePersister.connect(sourceKey, targetKey);
	}

	/**
	 * Hook called by execute before connecting; ConnectService replaces it with an empty body.
	 */
	protected void doDisconnect(ClassKey sourceKey, ClassKey targetKey, AssociationRolePersister rolePersister) throws Throwable {
		rolePersister.disconnect(sourceKey, targetKey);
	}

}
