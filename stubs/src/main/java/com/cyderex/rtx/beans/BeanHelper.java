// Stand-in for the platform class com.cyderex.rtx.beans.BeanHelper.
package com.cyderex.rtx.beans;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Conversions between single values, arrays and texts, and property access on beans: maps (and
 * map-backed beans) by key, form beans by field, other objects through their getters and setters.
 */
public final class BeanHelper {

	/** Null for null; the first element of an array or collection; otherwise String.valueOf. */
	public static String asString(Object value) {
		Object single = asObject(value);
		return single == null ? null : String.valueOf(single);
	}

	/** The value as an array of texts: empty for null, one element for a single value. */
	public static String[] asStringArray(Object value) {
		if (value instanceof String[]) {
			return (String[]) value;
		}
		Object[] objects = asObjectArray(value);
		String[] texts = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			texts[i] = objects[i] == null ? null : String.valueOf(objects[i]);
		}
		return texts;
	}

	/** The value as an array: empty for null, arrays (boxed) and collections as they are, else {value}. */
	public static Object[] asObjectArray(Object value) {
		if (value == null) {
			return new Object[0];
		}
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value.getClass().isArray()) {
			Object[] boxed = new Object[Array.getLength(value)];
			for (int i = 0; i < boxed.length; i++) {
				boxed[i] = Array.get(value, i);
			}
			return boxed;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		return new Object[] { value };
	}

	/** The first element of an array or collection (null when empty), otherwise the value itself. */
	public static Object asObject(Object value) {
		if (value != null && (value.getClass().isArray() || value instanceof Collection)) {
			Object[] values = asObjectArray(value);
			return values.length == 0 ? null : values[0];
		}
		return value;
	}

	/** The value as an array of the given element type, empty for null. */
	@SuppressWarnings("unchecked")
	public static <T> T[] asArray(Object value, Class<T> type) {
		Object[] values = asObjectArray(value);
		T[] result = (T[]) Array.newInstance(type, values.length);
		for (int i = 0; i < values.length; i++) {
			result[i] = type.cast(values[i]);
		}
		return result;
	}

	/** 0 for null, the length of an array or collection, 1 for a single value. */
	public static int getLengthAsArray(Object value) {
		return asObjectArray(value).length;
	}

	/** True when the value, as text, is null or empty. */
	public static boolean isNullOrEmptyString(Object value) {
		String text = asString(value);
		return text == null || text.length() == 0;
	}

	/** The property of the bean, or null when the bean is null or has no such property. */
	public static Object getBeanProperty(Object bean, String property, Service owner) throws RTXException {
		if (bean == null || property == null) {
			return null;
		}
		if (bean instanceof FormBean) {
			return ((FormBean) bean).get(property);
		}
		if (bean instanceof Map && ((Map<?, ?>) bean).containsKey(property)) {
			return ((Map<?, ?>) bean).get(property);
		}
		Method getter = getter(bean.getClass(), property);
		if (getter != null) {
			try {
				return getter.invoke(bean);
			} catch (Exception e) {
				throw new RTXException("Could not read the property " + property + " of " + bean.getClass().getName(), e);
			}
		}
		int dot = property.indexOf('.');
		if (dot > 0) {
			return getBeanProperty(getBeanProperty(bean, property.substring(0, dot), owner),
					property.substring(dot + 1), owner);
		}
		return null;
	}

	public static void setBeanProperty(Object bean, String property, Object value, Service owner) throws RTXException {
		if (bean instanceof FormBean) {
			((FormBean) bean).set(property, value);
			return;
		}
		if (bean instanceof Map && getter(bean.getClass(), property) == null) {
			putInMap(bean, property, value);
			return;
		}
		try {
			Class<?> type = PropertyUtils.getPropertyType(bean, property);
			Object converted = value;
			if (type != null && value != null && !box(type).isInstance(value)) {
				converted = value instanceof String || value instanceof String[]
						? ConvertUtils.convert(asString(value), type) : ConvertUtils.convert(value, type);
			}
			PropertyUtils.setProperty(bean, property, converted);
		} catch (Exception e) {
			throw new RTXException("Could not set the property " + property + " of " + bean, e);
		}
	}

	/**
	 * Links the target to the bean through the role, given by role id or by property name: a
	 * collection property gets the target added, a single-valued one is set to it.
	 */
	public static Object connect(Object bean, Object target, String role, Service owner) throws RTXException {
		String property = role;
		if (owner != null && owner.getManager() != null && owner.getManager().getModelService() != null) {
			AssociationRoleModel roleModel = owner.getManager().getModelService().getDomainModel()
					.getAssociationRoleModel(role);
			if (roleModel != null) {
				property = roleModel.getPropertyName();
			}
		}
		Object current = getBeanProperty(bean, property, owner);
		if (current instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> targets = (Collection<Object>) current;
			if (!targets.contains(target)) {
				targets.add(target);
			}
		} else {
			setBeanProperty(bean, property, target, owner);
		}
		return bean;
	}

	/** One array per name, holding that property of every row, in the order of the names. */
	public static List<Object[]> toArrays(List<String> names, Object[] rowBeans, Service owner) throws RTXException {
		Object[] rows = rowBeans == null ? new Object[0] : rowBeans;
		List<Object[]> columns = new ArrayList<Object[]>();
		for (String name : names) {
			Object[] column = new Object[rows.length];
			for (int i = 0; i < rows.length; i++) {
				column[i] = getBeanProperty(rows[i], name, owner);
			}
			columns.add(column);
		}
		return columns;
	}

	@SuppressWarnings("unchecked")
	private static void putInMap(Object map, String key, Object value) {
		((Map<Object, Object>) map).put(key, value);
	}

	private static Method getter(Class<?> cls, String property) {
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors()) {
				if (pd.getName().equals(property) && pd.getReadMethod() != null) {
					return pd.getReadMethod();
				}
			}
		} catch (IntrospectionException e) {
			return null;
		}
		return null;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		return Array.get(Array.newInstance(type, 1), 0).getClass();
	}
}
