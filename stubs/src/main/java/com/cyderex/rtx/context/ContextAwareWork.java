// Stand-in for the platform class com.cyderex.rtx.context.ContextAwareWork.
package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/**
 * Work that runs on a working context of its own: its request scope starts as a copy of the
 * caller's, so what the work writes there does not reach the caller. The session is shared.
 */
public abstract class ContextAwareWork<T> implements Work<T> {

	public T execute(NavigationContext context, RTXManager rtx) throws RTXException {
		ModifiableNavigationStatus status = new ModifiableNavigationStatus();
		status.set(context.getStatus());
		NavigationContext workContext = new DefaultNavigationContext(rtx,
				context.getRequestContext().createWorkingCopy(), context.getSessionContext(), status);
		return doExecute(workContext, rtx);
	}

	protected abstract T doExecute(NavigationContext workContext, RTXManager rtx) throws RTXException;
}
