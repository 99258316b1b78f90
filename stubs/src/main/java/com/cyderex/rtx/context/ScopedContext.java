// Stand-in for the platform class com.cyderex.rtx.context.ScopedContext.
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.beans.BeanHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values of one scope (a request or a session), kept in insertion order. */
public class ScopedContext implements Iterable<ImmutablePair<Object, Object>>, Serializable {

	private static final long serialVersionUID = 1L;

	protected final Map<Object, Object> values = new LinkedHashMap<Object, Object>();

	public ScopedContext() {
	}

	public ScopedContext(Map<?, ?> initial) {
		if (initial != null) {
			values.putAll(initial);
		}
	}

	public Object get(Object key) {
		return values.get(key);
	}

	public String getString(String key) {
		return BeanHelper.asString(values.get(key));
	}

	public boolean containsKey(Object key) {
		return values.containsKey(key);
	}

	public void set(Object key, Object value) {
		values.put(key, value);
	}

	public Object remove(Object key) {
		return values.remove(key);
	}

	/** A live view of the values. */
	public Map<Object, Object> asMap() {
		return values;
	}

	public Iterator<ImmutablePair<Object, Object>> iterator() {
		List<ImmutablePair<Object, Object>> pairs = new ArrayList<ImmutablePair<Object, Object>>();
		for (Map.Entry<Object, Object> e : values.entrySet()) {
			pairs.add(new ImmutablePair<Object, Object>(e.getKey(), e.getValue()));
		}
		return pairs.iterator();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
