// Stand-in for the platform class com.cyderex.rtx.datasource.ScriptDataSourceAccess.
package com.cyderex.rtx.datasource;

import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a script the binding {@code dataSource}: {@code dataSource.openSession()} opens a session of the
 * application's data source (a HibernateSession; {@code .wrappedSession} is the Hibernate Session). The sessions a
 * script opened are committed, rolled back and closed by the caller after the run.
 */
public class ScriptDataSourceAccess {
	private final List<DataSourceSession> sessions = new ArrayList<DataSourceSession>();
	private final Service owner;

	public ScriptDataSourceAccess(GroovyScriptInstance script, boolean inTransaction, Service owner, NavigationContext context) {
		this.owner = owner;
		script.setProperty("dataSource", this);
	}

	public DataSourceSession openSession() throws RTXException {
		DataSourceSession s = DataSourceRegistry.getDataSource(owner.getManager().getModelService().getDomainModel()).openSession();
		sessions.add(s);
		return s;
	}

	public void commitPendingSessions() {
		for (DataSourceSession s : sessions) {
			s.commit();
		}
	}

	public void rollbackPendingSessions() {
		for (DataSourceSession s : sessions) {
			s.rollback();
		}
	}

	public void closePendingSessions() {
		for (DataSourceSession s : sessions) {
			s.close();
		}
		sessions.clear();
	}
}
