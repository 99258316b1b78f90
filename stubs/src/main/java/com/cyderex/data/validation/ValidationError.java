// Stand-in for the platform class com.cyderex.data.validation.ValidationError.
package com.cyderex.data.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error a rule reports: a message bundle key plus named arguments, on an element (a field or an
 * attribute) or, with a null element id, on the form.
 */
public class ValidationError {

	private final String elementId;

	private final String key;

	private final Map<String, Object> args = new LinkedHashMap<String, Object>();

	public ValidationError(String elementId, String key) {
		this.elementId = elementId;
		this.key = key;
	}

	public ValidationError arg(String name, Object value) {
		args.put(name, value);
		return this;
	}

	public String getElementId() {
		return elementId;
	}

	public String getKey() {
		return key;
	}

	public Map<String, Object> getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return (elementId == null ? "<form>" : elementId) + ": " + key + (args.isEmpty() ? "" : " " + args);
	}
}
