// Stand-in helper: the members the platform data-source component bases share (com.cyderex.rtx.datasource).
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

import org.dom4j.Element;

/** The query and session members of OperationDataSourceService, ViewComponentDataSourceService and HybridComponentDataSourceService. */
public interface DataSourceComponent {

	default TransactionHandler getTransactionHandler(NavigationContext context) {
		return new TransactionHandler(context);
	}

	/** The query of a query element; null for null. */
	default Query createQuery(Element queryElement) throws RTXException {
		return QueryBuilder.configure(queryElement).build();
	}

	default QueryContext createQueryContext(NavigationContext context) {
		return new NavigationQueryContext(context);
	}

	default void commitSession(DataSourceSession session) {
		if (session != null) {
			session.commit();
		}
	}

	default void rollbackSession(DataSourceSession session) {
		if (session != null) {
			session.rollback();
		}
	}

	default void closeSession(DataSourceSession session) {
		if (session != null) {
			session.close();
		}
	}
}
