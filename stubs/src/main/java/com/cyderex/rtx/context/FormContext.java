// Stand-in for the platform class com.cyderex.rtx.context.FormContext.
package com.cyderex.rtx.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** What a page form knows of its page: "mc" (module context), "com.cyderex.rtx.PAGE", the servlet request. */
public class FormContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new HashMap<String, Object>();

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}
}
