// Stand-in for the platform class com.cyderex.data.ds.DataSourceWork.
package com.cyderex.data.ds;

import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.data.DataException;

/** Runs doWork in a session of its own: committed on success, rolled back on failure, always closed. */
public abstract class DataSourceWork<T> {
	private final DataSource dataSource;

	public DataSourceWork(DataSource dataSource, TransactionHandler handler) {
		this.dataSource = dataSource;
	}

	protected abstract T doWork(DataSourceSession session) throws Exception;

	public T execute() throws DataException {
		DataSourceSession session = null;
		try {
			session = dataSource.openSession();
			T result = doWork(session);
			session.commit();
			return result;
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			throw e instanceof DataException ? (DataException) e : new DataException("Data source work failed", e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
}
