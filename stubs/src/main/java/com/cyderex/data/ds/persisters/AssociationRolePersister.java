// Stand-in for the platform interface com.cyderex.data.ds.persisters.AssociationRolePersister.
package com.cyderex.data.ds.persisters;

import com.cyderex.data.query.ClassKey;

/** Links and unlinks every source with every target along one role. */
public interface AssociationRolePersister {
	void connect(ClassKey sourceKey, ClassKey targetKey) throws Exception;

	void disconnect(ClassKey sourceKey, ClassKey targetKey) throws Exception;
}
