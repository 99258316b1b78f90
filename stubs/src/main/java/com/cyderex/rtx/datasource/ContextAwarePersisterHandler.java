// Stand-in for the platform class com.cyderex.rtx.datasource.ContextAwarePersisterHandler.
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

/** The persister handler of a request: cascade deletes follow the model's cascadeDelete roles. */
public class ContextAwarePersisterHandler implements PersisterHandler {
	private final NavigationContext context;

	public ContextAwarePersisterHandler(DomainModel domainModel, NavigationContext context, boolean validate, RTXManager manager) {
		this.context = context;
	}

	public boolean isCascadeDeleteRole(AssociationRoleModel role) {
		return role.isCascadeDelete();
	}

	public NavigationContext getNavigationContext() {
		return context;
	}
}
