// Stand-in for the platform class com.cyderex.rtx.beans.ComponentBean.
package com.cyderex.rtx.beans;

import java.util.HashMap;

import org.apache.commons.lang.math.NumberUtils;

/** The result bean of a component: a map of named properties the page and the host read. */
public class ComponentBean extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** The property, or null when it is absent. */
	protected Object safeGet(String key) {
		return get(key);
	}

	public int getInt(String key, int defaultValue) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return NumberUtils.toInt(BeanHelper.asString(value), defaultValue);
	}
}
