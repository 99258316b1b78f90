// Stand-in for the platform's application (returned by RTXManager.getApplication()).
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

/**
 * The application the models run in. A model element domain name maps to a model id through the
 * setting "model.&lt;domain name&gt;" (rtx.properties); without one the name is the model id itself.
 */
public class Application {

	private final RTXManager manager;

	public Application(RTXManager manager) {
		this.manager = manager;
	}

	public String getModelId(String modelElementDomainName) {
		String modelId = manager.getConfiguration().getStringProperty("model." + modelElementDomainName);
		return modelId != null ? modelId : modelElementDomainName;
	}
}
