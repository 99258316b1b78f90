package com.cyderex.components.web.operation.datasource;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/**
 * A service that implements the reconnect component (database model) client
 * service interface.
 */
public class ReconnectService extends
		AbstractConnectService {

    /**
     * Creates a new service according to the given descriptor.
     *
	 * @param id the service id
     * @param rtx the RTX manager
     * @param descr the descriptor
     * @throws RTXException if the service could not be created
     */
	public ReconnectService(String id, RTXManager rtx, Element descr) throws RTXException {
		// Nothing is overridden here, so all behaviour, including doConnect, comes from
		// AbstractConnectService.
		super(id, rtx, descr);
	}

}
