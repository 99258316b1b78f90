// Stand-in for the platform class com.cyderex.rtx.context.NavigationStatus.
package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;

import java.io.Serializable;

/** Where the navigation stands: module context, ajax flag, followed link, broken chain. */
public class NavigationStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	protected ModuleContext moduleContext;

	protected boolean ajax;

	protected boolean brokenChain;

	protected String linkId;

	public ModuleContext getModuleContext() {
		return moduleContext;
	}

	public boolean isAjax() {
		return ajax;
	}

	public String getLinkId() {
		return linkId;
	}

	public NavigationStatus createWorkingCopy() {
		NavigationStatus copy = new NavigationStatus();
		copy.copy(this);
		return copy;
	}

	protected void copy(NavigationStatus from) {
		moduleContext = from.moduleContext;
		ajax = from.ajax;
		brokenChain = from.brokenChain;
		linkId = from.linkId;
	}

	@Override
	public String toString() {
		return "moduleContext=" + moduleContext + ", ajax=" + ajax + ", brokenChain=" + brokenChain
				+ ", linkId=" + linkId;
	}
}
