// Stand-in for the platform class com.cyderex.data.model.Cardinality.
package com.cyderex.data.model;

public enum Cardinality {
	SINGLE, MULTIPLE;

	public static Cardinality get(String maxCard) {
		return "N".equalsIgnoreCase(maxCard) ? MULTIPLE : SINGLE;
	}
}
