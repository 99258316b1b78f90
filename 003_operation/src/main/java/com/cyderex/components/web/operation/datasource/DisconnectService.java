package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/**
 * A service that implements the disconnect component (database model) client
 * service interface.
 */
public class DisconnectService extends
		AbstractConnectService {

    /**
     * Creates a new service according to the given descriptor.
     *
	 * @param id the service id
     * @param rtx the RTX manager
     * @param descr the descriptor
     * @throws RTXException if the service could not be created
     */
	public DisconnectService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}

	/**
	 * Overridden as a no-op, so this service never creates a connection between the source and
	 * target keys.
	 */
	@Override
	protected void doConnect(ClassKey sourceKey, ClassKey targetKey,
			AssociationRolePersister rolePersister) throws Throwable {
		// no connection is created
	}
	
}
