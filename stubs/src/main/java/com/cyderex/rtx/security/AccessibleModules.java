// Stand-in for the platform class com.cyderex.rtx.security.AccessibleModules.
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The protected modules the session's user may enter, kept in the session: per model element
 * domain name, module id to the role oid that grants it.
 */
public class AccessibleModules implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SESSION_KEY = "com.cyderex.rtx.security.ACCESSIBLE_MODULES";

	private final Map<String, Map<String, String>> modules = new LinkedHashMap<String, Map<String, String>>();

	public static void invalidate(NavigationContext context) throws RTXException {
		context.remove(SESSION_KEY);
	}

	public static AccessibleModules locate(NavigationContext context) {
		AccessibleModules modules = (AccessibleModules) context.get(SESSION_KEY, Scope.SESSION);
		if (modules == null) {
			modules = new AccessibleModules();
			context.set(SESSION_KEY, modules, Scope.SESSION);
		}
		return modules;
	}

	public void registerAccessibleModule(String modelElementDomainName, String moduleId, String roleOid) {
		Map<String, String> domain = modules.get(modelElementDomainName);
		if (domain == null) {
			domain = new LinkedHashMap<String, String>();
			modules.put(modelElementDomainName, domain);
		}
		domain.put(moduleId, roleOid);
	}

	@Override
	public String toString() {
		return "AccessibleModules" + modules;
	}
}
