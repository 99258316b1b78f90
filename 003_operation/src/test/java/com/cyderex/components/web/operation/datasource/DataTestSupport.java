/*
 * Base class for the datasource operation tests. Before each test it builds a fresh manager over
 * the test app folder. It gives subclasses helpers to build a component descriptor from an XML
 * fragment, to run an operation service with request parameters, and to run SQL directly against
 * the model's data source. Both SQL helpers open their own session and close it in a finally
 * block, so no session outlives a call.
 */
package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Before;

/** A manager over the test app folder (its rows are loaded afresh), and SQL reads of the stored rows. */
public abstract class DataTestSupport {
	protected RTXManager manager;

	@Before
	public void setUpManager() throws Exception {
		manager = new RTXManager(new File("src/test/resources/app"));
		// A trivial query opens and closes a session on the model's data source, so a data source
		// that cannot be reached fails in setup rather than in the test body.
		sql("select 1");
	}

	protected static Element descr(String xml) throws Exception {
		// Wraps the fragment in a Component root, so callers pass only the child elements, and the
		// wrapped text must be well-formed or parseText throws.
		return DocumentHelper.parseText("<Component>" + xml + "</Component>").getRootElement();
	}

	/**
	 * Parameters alternate name and value, so run(s, "k.o_cat_oid", "1") gives the map
	 * {k.o_cat_oid=1}. An odd count reads past the array and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected DefaultOperationBean run(OperationService service, Object... params) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		// Each call gets a new, empty session scope, so nothing stored in the session carries over
		// between runs.
		return (DefaultOperationBean) service.execute(new DefaultNavigationContext(manager, map, new ScopedContext()));
	}

	/** Runs SQL without values (e.g. DDL) and commits. */
	protected void execute(String sql) throws Exception {
		HibernateSession s = (HibernateSession) DataSourceRegistry.getDataSource(manager.getModelService().getDomainModel()).openSession();
		try {
			// The update count is ignored, and the statement is committed before the session
			// closes.
			s.getWrappedSession().createSQLQuery(sql).executeUpdate();
			s.commit();
		} finally {
			s.close();
		}
	}

	/** The rows of an SQL query (values bound as parameters). */
	@SuppressWarnings("unchecked")
	protected List<Object> sql(String sql, Object... values) throws Exception {
		HibernateSession s = (HibernateSession) DataSourceRegistry.getDataSource(manager.getModelService().getDomainModel()).openSession();
		try {
			org.hibernate.SQLQuery q = s.getWrappedSession().createSQLQuery(sql);
			for (int i = 0; i < values.length; i++) {
				// Values bind by zero-based position to the ? placeholders, in the order given.
				q.setParameter(i, values[i]);
			}
			// A one-column query gives a list of plain values and a multi-column query gives a
			// list of Object[] rows, which the tests cast accordingly.
			return q.list();
		} finally {
			s.close();
		}
	}
}
