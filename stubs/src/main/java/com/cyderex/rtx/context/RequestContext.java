// Stand-in for the platform class com.cyderex.rtx.context.RequestContext.
package com.cyderex.rtx.context;

import java.util.Map;

/** The request scope: request parameters plus what components put there. */
public class RequestContext extends ScopedContext {

	private static final long serialVersionUID = 1L;

	public RequestContext() {
	}

	public RequestContext(Map<?, ?> initial) {
		super(initial);
	}

	/** A separate copy holding the same values. */
	public RequestContext createWorkingCopy() {
		return new RequestContext(values);
	}

	public void setAll(ScopedContext other) {
		if (other != null) {
			values.putAll(other.values);
		}
	}

	public void setAll(Map<String, Object> other) {
		if (other != null) {
			values.putAll(other);
		}
	}
}
