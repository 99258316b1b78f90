package com.cyderex.example;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.web.mvc.form.RowBeanList;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints a form component's page form bean after it ran (laid out before by the stand-in's PageFormLayout)
 * and the field values the element names (attribute fields="a b", read with getFieldValue as on submit).
 */
final class FormSupport {

	static void print(FormBean formBean, FormAwareService service, String fields, NavigationContext context,
			PrintStream out) {
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(formBean.getFormProperties()).entrySet()) {
			Object value = e.getValue();
			if (value instanceof RowBeanList) {
				RowBeanList rows = (RowBeanList) value;
				for (int i = 0; i < rows.size(); i++) {
					out.println("  form " + e.getKey() + "[" + i + "] = " + row(rows.get(i)));
				}
			} else {
				out.println("  form " + e.getKey() + " = " + Run.format(value));
			}
		}
		if (fields != null) {
			for (String name : fields.trim().split("\\s+")) {
				Object value;
				try {
					value = service.getFieldValue(formBean, name, context);
				} catch (Exception ex) {
					value = ex;
				}
				out.println("  field " + name + " = " + Run.format(value));
			}
		}
	}

	private static String row(FormBean row) {
		return properties(row.getFormProperties());
	}

	/** A map's entries, or a bean's getters, with Run.format for each value. */
	static String properties(Object value) {
		Map<String, Object> props = new TreeMap<String, Object>();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				props.put(String.valueOf(e.getKey()), e.getValue());
			}
		} else {
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
					if (pd.getReadMethod() != null) {
						props.put(pd.getName(), pd.getReadMethod().invoke(value));
					}
				}
			} catch (Exception e) {
				return String.valueOf(value);
			}
		}
		StringBuilder buf = new StringBuilder("{");
		for (Map.Entry<String, Object> e : props.entrySet()) {
			buf.append(buf.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(Run.format(e.getValue()));
		}
		return buf.append('}').toString();
	}
}
