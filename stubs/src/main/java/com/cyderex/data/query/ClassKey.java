// Stand-in for the platform class com.cyderex.data.query.ClassKey.
package com.cyderex.data.query;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/** The key values of zero or more instances of one class: one entry per instance, one value per key attribute. */
public class ClassKey {
	private final ClassModel classModel;
	private final List<AttributeModel> keyAttributes;
	private final List<Object[]> entries = new ArrayList<Object[]>();

	private ClassKey(ClassModel classModel) {
		this.classModel = classModel;
		this.keyAttributes = classModel.getKeyAttributes();
	}

	public static ClassKey of(ClassModel classModel) {
		return new ClassKey(classModel);
	}

	/** True for a non-null key with entries and no missing value. */
	public static boolean isValid(ClassKey key) {
		if (key == null || key.isEmpty()) {
			return false;
		}
		for (Object[] e : key.entries) {
			for (Object v : e) {
				if (v == null) {
					return false;
				}
			}
		}
		return true;
	}

	public ClassModel getClassModel() {
		return classModel;
	}

	public List<AttributeModel> getKeyAttributes() {
		return keyAttributes;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public int size() {
		return entries.size();
	}

	public void clear() {
		entries.clear();
	}

	/** The key of the entry at index i. */
	public ClassKey getKeyAt(int i) {
		ClassKey key = new ClassKey(classModel);
		key.entries.add(entries.get(i));
		return key;
	}

	/** The values of the entry at index i, in key-attribute order. */
	public Object[] getEntry(int i) {
		return entries.get(i);
	}

	/** The values of that attribute over all entries. */
	public Object getValues(AttributeModel attribute) {
		int k = keyAttributes.indexOf(attribute);
		Object[] values = new Object[entries.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = k < 0 ? null : entries.get(i)[k];
		}
		return values;
	}

	/** The value of that attribute in the first entry, or null. */
	public Object get(AttributeModel attribute) {
		int k = keyAttributes.indexOf(attribute);
		return entries.isEmpty() || k < 0 ? null : entries.get(0)[k];
	}

	/** Sets the attribute's value of each entry from an array (entry i gets element i), or of the first entry. */
	public ClassKey setAttribute(AttributeModel attribute, Object valueOrArray) {
		int k = keyAttributes.indexOf(attribute);
		List<Object> values = Values.asList(valueOrArray);
		for (int i = 0; i < values.size(); i++) {
			while (entries.size() <= i) {
				entries.add(new Object[keyAttributes.size()]);
			}
			entries.get(i)[k] = Values.convert(values.get(i), attribute);
		}
		return this;
	}

	/** Adds a key (merge), a result row (Object[] starting with the key values), or an instance (Map or bean). */
	public void add(Object rowOrInstance) {
		if (rowOrInstance == null) {
			return;
		}
		if (rowOrInstance instanceof ClassKey) {
			for (Object[] e : ((ClassKey) rowOrInstance).entries) {
				addEntry(e.clone());
			}
			return;
		}
		Object[] e = new Object[keyAttributes.size()];
		for (int k = 0; k < e.length; k++) {
			AttributeModel a = keyAttributes.get(k);
			Object v;
			if (rowOrInstance instanceof Object[]) {
				v = ((Object[]) rowOrInstance)[k];
			} else if (rowOrInstance instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) rowOrInstance;
				v = map.containsKey(a.getPropertyName()) ? map.get(a.getPropertyName()) : map.get(a.getId());
			} else {
				try {
					v = PropertyUtils.getProperty(rowOrInstance, a.getPropertyName());
				} catch (Exception ex) {
					throw new IllegalArgumentException("No key " + a.getPropertyName() + " in " + rowOrInstance, ex);
				}
			}
			e[k] = Values.convert(v, a);
		}
		addEntry(e);
	}

	private void addEntry(Object[] e) {
		for (Object[] old : entries) {
			if (Arrays.equals(old, e)) {
				return;
			}
		}
		entries.add(e);
	}

	/** Adds the entry of a composite text "v1|v2" (key-attribute order); null or blank adds nothing. */
	public ClassKey addFromString(String text) {
		if (text == null || text.trim().length() == 0) {
			return this;
		}
		String[] parts = text.split("\\|", -1);
		Object[] e = new Object[keyAttributes.size()];
		for (int k = 0; k < e.length && k < parts.length; k++) {
			e[k] = Values.convert(parts[k], keyAttributes.get(k));
		}
		addEntry(e);
		return this;
	}

	public ClassKey add(String text) {
		return addFromString(text);
	}

	public ClassKey setFromString(String text) {
		entries.clear();
		return addFromString(text);
	}

	/** The entry at index i as composite text "v1|v2"; null when there is no such entry. */
	public String getStringValue(int i) {
		if (i >= entries.size()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Object[] e = entries.get(i);
		for (int k = 0; k < e.length; k++) {
			sb.append(k > 0 ? "|" : "").append(e[k] == null ? "" : e[k]);
		}
		return sb.toString();
	}

	public String getStringValue() {
		return getStringValue(0);
	}

	/** Removes the entries that the other key holds. */
	public ClassKey removeValues(ClassKey other) {
		for (Object[] e : other.entries) {
			for (java.util.Iterator<Object[]> it = entries.iterator(); it.hasNext();) {
				if (Arrays.equals(it.next(), e)) {
					it.remove();
				}
			}
		}
		return this;
	}

	/** Writes the first entry's values to the key properties of the bean (a Map or a bean with setters). */
	@SuppressWarnings("unchecked")
	public void writeToBean(Object bean) {
		if (entries.isEmpty() || bean == null) {
			return;
		}
		for (int k = 0; k < keyAttributes.size(); k++) {
			String p = keyAttributes.get(k).getPropertyName();
			if (bean instanceof Map) {
				((Map<String, Object>) bean).put(p, entries.get(0)[k]);
			} else {
				try {
					org.apache.commons.beanutils.BeanUtils.setProperty(bean, p, entries.get(0)[k]);
				} catch (Exception ex) {
					throw new IllegalArgumentException("Cannot set " + p + " on " + bean, ex);
				}
			}
		}
	}

	public ClassKey addFrom(Object instance) {
		add(instance);
		return this;
	}

	public ClassKey setFrom(Object instance) {
		entries.clear();
		add(instance);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(classModel.getId()).append('[');
		for (int i = 0; i < entries.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(Arrays.toString(entries.get(i)));
		}
		return sb.append(']').toString();
	}
}
