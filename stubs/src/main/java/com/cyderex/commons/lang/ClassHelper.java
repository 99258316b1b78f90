// Stand-in for the platform class com.cyderex.commons.lang.ClassHelper.
package com.cyderex.commons.lang;

public final class ClassHelper {

	/**
	 * The name made into a Java field name: each character that may not stand in an identifier
	 * becomes '_', and a leading character that may not start one gets a '_' before it.
	 */
	public static String toValidFieldName(String name) {
		if (name == null || name.length() == 0) {
			return name;
		}
		StringBuilder buf = new StringBuilder(name.length() + 1);
		if (!Character.isJavaIdentifierStart(name.charAt(0))) {
			buf.append('_');
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			buf.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		return buf.toString();
	}
}
