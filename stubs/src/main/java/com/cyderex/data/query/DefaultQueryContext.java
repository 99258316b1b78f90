// Stand-in for the platform class com.cyderex.data.query.DefaultQueryContext.
package com.cyderex.data.query;

import java.util.HashMap;
import java.util.Map;

/** A query context holding its values in a map. */
public class DefaultQueryContext implements QueryContext {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public static DefaultQueryContext createNew() {
		return new DefaultQueryContext();
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	protected boolean contains(String name) {
		return values.containsKey(name);
	}
}
