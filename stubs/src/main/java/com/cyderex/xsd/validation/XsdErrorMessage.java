// Stand-in for the platform class com.cyderex.xsd.validation.XsdErrorMessage.
package com.cyderex.xsd.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Why a value does not fit a simple type: a key such as "xsd.maxLength" and the facet values.
 */
public class XsdErrorMessage {

	public final String key;

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public XsdErrorMessage(String key) {
		this.key = key;
	}

	public XsdErrorMessage put(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
