// Stand-in helper of the platform data layer (com.cyderex.data.query.Values): converts input values to attribute types.
package com.cyderex.data.query;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Type;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtils;

public final class Values {
	private Values() {
	}

	/** The value converted to the attribute's Java type; empty strings become null. */
	public static Object convert(Object value, AttributeModel attribute) {
		if (value == null || (value instanceof String && ((String) value).length() == 0)) {
			return null;
		}
		Class<?> type = attribute == null || attribute.getType() == Type.BLOB ? null : attribute.getJavaType();
		if (type == null || type.isInstance(value)) {
			return value;
		}
		if (value instanceof java.util.Date && type == java.sql.Date.class) {
			return new java.sql.Date(((java.util.Date) value).getTime());
		}
		if (value instanceof java.util.Date && type == java.sql.Timestamp.class) {
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		}
		String text = value.toString().trim();
		if (type == java.sql.Timestamp.class && text.length() == 10) {
			text = text + " 00:00:00";
		}
		return ConvertUtils.convert(text, type);
	}

	/** The value as a list: arrays and collections element by element, a scalar as one element, null as none. */
	public static List<Object> asList(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value == null) {
			return list;
		}
		if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else {
			list.add(value);
		}
		return list;
	}

	/** True for null, "", and arrays/collections holding only such values. */
	public static boolean isEmpty(Object value) {
		for (Object o : asList(value)) {
			if (o != null && !(o instanceof String && ((String) o).length() == 0)) {
				return false;
			}
		}
		return true;
	}
}
