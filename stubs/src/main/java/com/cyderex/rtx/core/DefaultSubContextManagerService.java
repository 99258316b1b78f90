// Stand-in for the platform's implementation of com.cyderex.rtx.core.SubContextManagerService.
package com.cyderex.rtx.core;

import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sub-contexts live in the session under SUB_CONTEXTS (module id to its values), pending
 * rollbacks under ROLLBACKS. Closing a module drops its entry, discarding drops them all.
 */
public class DefaultSubContextManagerService implements SubContextManagerService {

	public static final String SUB_CONTEXTS = "com.cyderex.rtx.SUB_CONTEXTS";

	public static final String ROLLBACKS = "com.cyderex.rtx.ROLLBACKS";

	public void closeSubContext(ScopedId moduleId, NavigationContext context) {
		subContexts(context).remove(String.valueOf(moduleId));
	}

	public void clearRollbacks(NavigationContext context) {
		context.set(ROLLBACKS, new ArrayList<Object>(), Scope.SESSION);
	}

	public void discardAllSubContexts(NavigationContext context) {
		subContexts(context).clear();
		clearRollbacks(context);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> subContexts(NavigationContext context) {
		Map<String, Object> map = (Map<String, Object>) context.get(SUB_CONTEXTS, Scope.SESSION);
		if (map == null) {
			map = new LinkedHashMap<String, Object>();
			context.set(SUB_CONTEXTS, map, Scope.SESSION);
		}
		return map;
	}
}
