// Stand-in for the platform class com.cyderex.rtx.context.ModifiableNavigationStatus.
package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;

public class ModifiableNavigationStatus extends NavigationStatus {

	private static final long serialVersionUID = 1L;

	public void setModuleContext(ModuleContext moduleContext) {
		this.moduleContext = moduleContext;
	}

	public void setAjax(boolean ajax) {
		this.ajax = ajax;
	}

	public void setBrokenChain(boolean brokenChain) {
		this.brokenChain = brokenChain;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	/** Takes over the given status; null resets to a fresh status. */
	public void set(NavigationStatus other) {
		copy(other == null ? new NavigationStatus() : other);
	}
}
