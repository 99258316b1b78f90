// Stand-in for the platform class com.cyderex.rtx.core.SubContextManagerService.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedId;

/**
 * Keeps the sub-contexts (per-module state) of a session and their pending rollbacks. The host
 * registers an implementation as service "_subContextManager".
 */
public interface SubContextManagerService {

	void closeSubContext(ScopedId moduleId, NavigationContext context) throws RTXException;

	void clearRollbacks(NavigationContext context) throws RTXException;

	void discardAllSubContexts(NavigationContext context) throws RTXException;
}
