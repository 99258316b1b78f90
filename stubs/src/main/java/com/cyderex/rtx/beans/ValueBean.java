// Stand-in for the platform class com.cyderex.rtx.beans.ValueBean.
package com.cyderex.rtx.beans;

import java.io.Serializable;

/** A value with its label, e.g. an option of a selection field. */
public class ValueBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	private String label;

	public ValueBean(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return value + "=" + label;
	}
}
