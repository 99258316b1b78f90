// Stand-in for the platform interface com.cyderex.data.ds.persisters.PersisterHandler.
package com.cyderex.data.ds.persisters;

import com.cyderex.data.model.AssociationRoleModel;

/** Tells persisters how to treat roles when objects are deleted. */
public interface PersisterHandler {
	boolean isCascadeDeleteRole(AssociationRoleModel role);
}
