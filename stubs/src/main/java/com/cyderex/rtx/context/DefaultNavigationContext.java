// Stand-in for the platform class com.cyderex.rtx.context.DefaultNavigationContext.
package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * A navigation context over a request scope and a session scope. The host makes one per request,
 * with that request's parameters, and passes the same session scope to each request of a user.
 */
public class DefaultNavigationContext implements NavigationContext {

	private final RTXManager manager;

	private final RequestContext request;

	private final ScopedContext session;

	private final ModifiableNavigationStatus status;

	public DefaultNavigationContext(RTXManager manager, RequestContext request, ScopedContext session,
			ModifiableNavigationStatus status) {
		this.manager = manager;
		this.request = request;
		this.session = session;
		this.status = status;
	}

	/** A context for one request with the given parameters, in the given session. */
	public DefaultNavigationContext(RTXManager manager, Map<String, ?> params, ScopedContext session) {
		this(manager, new RequestContext(params), session, new ModifiableNavigationStatus());
	}

	public static NavigationContext provideNewEmpty(RTXManager manager) {
		return new DefaultNavigationContext(manager, new RequestContext(), new ScopedContext(),
				new ModifiableNavigationStatus());
	}

	private ScopedContext scope(Scope scope) {
		return scope == Scope.SESSION ? session : request;
	}

	public Object get(Object key, Scope scope) {
		return scope(scope).get(key);
	}

	public void set(Object key, Object value, Scope scope) {
		scope(scope).set(key, value);
	}

	public String getString(String key, Scope scope) {
		return BeanHelper.asString(get(key, scope));
	}

	public String[] getStringArray(String key, Scope scope) {
		return BeanHelper.asStringArray(get(key, scope));
	}

	public boolean getBoolean(String key, Scope scope) {
		Object value = get(key, scope);
		return value instanceof Boolean ? ((Boolean) value).booleanValue()
				: "true".equalsIgnoreCase(BeanHelper.asString(value));
	}

	public int getInt(String key, int defaultValue, Scope scope) {
		Object value = get(key, scope);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return NumberUtils.toInt(BeanHelper.asString(value), defaultValue);
	}

	public Object remove(Object key) {
		if (key == null) {
			return null;
		}
		Object old = request.remove(key);
		Object inSession = session.remove(key);
		return old != null ? old : inSession;
	}

	public RequestContext getRequestContext() {
		return request;
	}

	public ScopedContext getSessionContext() {
		return session;
	}

	public NavigationStatus getStatus() {
		return status;
	}

	public RTXManager getManager() {
		return manager;
	}
}
