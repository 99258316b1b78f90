// Stand-in for the platform class com.cyderex.rtx.beans.FormBean.
package com.cyderex.rtx.beans;

import com.cyderex.rtx.context.FormContext;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The bean behind a page form: its properties by field id, and what it knows of its page. */
public class FormBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	private final FormContext formContext;

	public FormBean() {
		this(new FormContext());
	}

	public FormBean(FormContext formContext) {
		this.formContext = formContext;
	}

	public Object get(String name) {
		return properties.get(name);
	}

	public void set(String name, Object value) {
		properties.put(name, value);
	}

	public Map<String, Object> getFormProperties() {
		return properties;
	}

	public FormContext getFormContext() {
		return formContext;
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
