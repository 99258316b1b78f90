// Stand-in for the platform class com.cyderex.rtx.datasource.HybridComponentDataSourceService.
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.components.OperationService;

import org.dom4j.Element;

/** The base of components run as a view or as an operation over the domain database. */
public abstract class HybridComponentDataSourceService extends com.cyderex.rtx.components.AbstractViewComponentService implements OperationService {
	protected final DomainModel domainModel;
	protected final Query query;
	protected final ClassModel classModel;
	private final DataSourceSupport support;

	public HybridComponentDataSourceService(String id, RTXManager manager, Element descr) throws RTXException {
		super(id, manager, descr);
		support = new DataSourceSupport(manager, descr);
		domainModel = support.domainModel;
		query = support.query;
		classModel = support.classModel;
	}

	public DataSource getDataSource() {
		return support.getDataSource();
	}

	public TransactionHandler getTransactionHandler(NavigationContext context) {
		return new TransactionHandler(context);
	}

	/** The query of a query element; null for null. */
	public Query createQuery(Element queryElement) throws RTXException {
		return DataSourceSupport.createQuery(queryElement);
	}

	/** The main query as it runs in this request. */
	public Query getQuery(NavigationContext context) throws RTXException {
		return query;
	}

	public QueryContext createQueryContext(NavigationContext context) {
		return new NavigationQueryContext(context);
	}

	protected PersisterHandler createPersisterHandler(NavigationContext context) throws RTXException {
		return new ContextAwarePersisterHandler(domainModel, context,
				getAdapter(OperationDecoratorService.class).isDomainModelValidationEnabled(), getManager());
	}

	public void commitSession(DataSourceSession session) {
		DataSourceSupport.commit(session);
	}

	public void rollbackSession(DataSourceSession session) {
		DataSourceSupport.rollback(session);
	}

	public void closeSession(DataSourceSession session) {
		DataSourceSupport.close(session);
	}
}
