/*
 * Connect-only variant: it inherits the query resolution, connecting and result bean, but
 * overrides the disconnect hook with an empty body, so no existing links are removed before new
 * ones are made.
 */
package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

public class ConnectService extends AbstractConnectService {

	public ConnectService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}

	@Override
	protected void doDisconnect(ClassKey sourceKey, ClassKey targetKey, AssociationRolePersister rolePersister) throws Throwable {
		// dummy method for nothing to do
	}

}
