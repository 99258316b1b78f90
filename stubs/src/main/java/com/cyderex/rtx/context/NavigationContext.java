// Stand-in for the platform interface com.cyderex.rtx.context.NavigationContext.
package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXManager;

/** What a component sees of one request: the request and session scopes and the navigation status. */
public interface NavigationContext {

	Object get(Object key, Scope scope);

	void set(Object key, Object value, Scope scope);

	/** The value as text: the first element of an array, null when absent. */
	String getString(String key, Scope scope);

	/** The value as a text array: never null, empty when absent. */
	String[] getStringArray(String key, Scope scope);

	/** True for Boolean.TRUE or the text "true"; false when absent. */
	boolean getBoolean(String key, Scope scope);

	int getInt(String key, int defaultValue, Scope scope);

	/** Removes the key from the request and from the session; null is ignored. */
	Object remove(Object key);

	RequestContext getRequestContext();

	ScopedContext getSessionContext();

	NavigationStatus getStatus();

	RTXManager getManager();
}
