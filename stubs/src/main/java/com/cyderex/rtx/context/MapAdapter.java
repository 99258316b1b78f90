// Stand-in for the platform class com.cyderex.rtx.context.MapAdapter.
package com.cyderex.rtx.context;

import java.util.AbstractMap;
import java.util.Set;

/** A java.util.Map view of a scoped context (reads and writes go through to it). */
public class MapAdapter extends AbstractMap<Object, Object> {

	private final ScopedContext context;

	public MapAdapter(ScopedContext context) {
		this.context = context;
	}

	@Override
	public Object put(Object key, Object value) {
		Object old = context.get(key);
		context.set(key, value);
		return old;
	}

	@Override
	public Set<Entry<Object, Object>> entrySet() {
		return context.asMap().entrySet();
	}
}
