// Stand-in for the platform class com.cyderex.rtx.core.ModuleContext.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * The modules a page is nested in, outermost first. Serialized (request parameter "smc") as the
 * module ids separated by ',', '/', '|' or blanks.
 */
public class ModuleContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] moduleIds;

	private ModuleContext(String[] moduleIds) {
		this.moduleIds = moduleIds;
	}

	public static ModuleContext provideEmpty() {
		return new ModuleContext(new String[0]);
	}

	public static ModuleContext provideNew(String smc, RTXManager manager) {
		return new ModuleContext(StringUtils.split(StringUtils.defaultString(smc), ",/| \t"));
	}

	public String[] getModuleIds() {
		return moduleIds.clone();
	}

	/**
	 * Whether going to the given page leaves this module context: the page's own module context
	 * (if it has one, through getAdapter) differs from this one; a page without one is outside every
	 * module, so any non-empty context changes.
	 */
	public boolean contextChanged(Object page) {
		if (page == null) {
			return false;
		}
		ModuleContext target = page instanceof Service ? ((Service) page).getAdapter(ModuleContext.class) : null;
		return target == null ? moduleIds.length > 0 : !Arrays.equals(moduleIds, target.moduleIds);
	}

	@Override
	public String toString() {
		return StringUtils.join(moduleIds, ',');
	}
}
