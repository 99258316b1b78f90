// Stand-in for the platform interface com.cyderex.data.ds.persisters.ClassPersister.
package com.cyderex.data.ds.persisters;

import com.cyderex.data.query.ClassKey;

/** Creates, updates and deletes the instances of one domain class. */
public interface ClassPersister {
	/** Returns the created instance (a Map with its key values). */
	Object create(ClassData data) throws Exception;

	void update(ClassKey key, ClassData data) throws Exception;

	void delete(ClassKey key) throws Exception;

	void deleteAll() throws Exception;
}
