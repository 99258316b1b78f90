// Stand-in for the platform interface com.cyderex.data.ds.DataSourceSession.
package com.cyderex.data.ds;

import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;

/** A unit of work on a data source, inside a transaction. */
public interface DataSourceSession {
	DataSource getDataSource();

	<T> ResultIterator<T> iterate(Query query, QueryContext context) throws Exception;

	<T> ResultList<T> list(Query query, QueryContext context) throws Exception;

	/** The instance (a Map) with that key, or null. */
	Object get(ClassModel classModel, ClassKey key) throws Exception;

	ClassPersister createPersister(ClassModel classModel, PersisterHandler handler);

	AssociationRolePersister createPersister(AssociationRoleModel role, PersisterHandler handler);

	/** Commits what was done so far and goes on in a new transaction. */
	void commit();

	void rollback();

	/** Rolls back what is not committed, then closes. */
	void close();
}
