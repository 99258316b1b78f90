// Stand-in for the platform's access service (returned by RTXManager.getAccessService()).
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/** Access control of the running model; its model elements are named by the model id. */
public class AccessService {

	private final RTXManager manager;

	public AccessService(RTXManager manager) {
		this.manager = manager;
	}

	public String getModelElementDomainName() throws RTXException {
		return manager.getModelService().getModelId();
	}
}
