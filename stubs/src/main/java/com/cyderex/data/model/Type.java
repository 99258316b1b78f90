// Stand-in for the platform class com.cyderex.data.model.Type.
package com.cyderex.data.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Type {
	private static final Map<String, Type> TYPES = new LinkedHashMap<String, Type>();

	public static final Type STRING = new Type("string", String.class, "string");
	public static final Type TEXT = new Type("text", String.class, "text");
	public static final Type PASSWORD = new Type("password", String.class, "string");
	public static final Type URL = new Type("url", String.class, "string");
	public static final Type INTEGER = new Type("integer", Integer.class, "integer");
	public static final Type DECIMAL = new Type("decimal", java.math.BigDecimal.class, "big_decimal");
	public static final Type FLOAT = new Type("float", Double.class, "double");
	public static final Type BOOLEAN = new Type("boolean", Boolean.class, "boolean");
	public static final Type DATE = new Type("date", java.sql.Date.class, "date");
	public static final Type TIME = new Type("time", java.sql.Time.class, "time");
	public static final Type TIMESTAMP = new Type("timestamp", java.sql.Timestamp.class, "timestamp");
	public static final Type BLOB = new Type("blob", String.class, "string");

	public final String typeName;
	public final Class<?> javaType;
	/** The Hibernate type name the mapping uses. */
	public final String hibernateType;

	private Type(String typeName, Class<?> javaType, String hibernateType) {
		this.typeName = typeName;
		this.javaType = javaType;
		this.hibernateType = hibernateType;
		TYPES.put(typeName, this);
	}

	/** The type of that name; unknown or null names give STRING. */
	public static Type get(String name) {
		Type t = name == null ? null : TYPES.get(name.trim().toLowerCase());
		return t == null ? STRING : t;
	}

	@Override
	public String toString() {
		return typeName;
	}
}
