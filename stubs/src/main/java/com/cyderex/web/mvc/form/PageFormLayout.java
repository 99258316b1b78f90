// Stand-in for the platform's page form bean layout (host side), beside the form bean's field classes.
package com.cyderex.web.mvc.form;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;

import java.util.Collections;

/**
 * The page form bean as the host lays it out before a form component runs: a FileProperty for each blob
 * field and a RowBeanList for each indexed list property (the rows of a multiple form).
 */
public final class PageFormLayout {

	private PageFormLayout() {
	}

	public static void prepare(FormBean formBean, FormAwareService service) {
		for (FormField field : service.getFields()) {
			boolean blob = "blob".equals(field.getType());
			String list = field.getIndexedListProperty();
			if (list != null) {
				if (!(formBean.get(list) instanceof RowBeanList)) {
					formBean.set(list, new RowBeanList(formBean.getFormContext()));
				}
				if (blob) {
					((RowBeanList) formBean.get(list)).addBlobFields(Collections.singleton(field.getId()));
				}
			} else if (blob && formBean.get(field.getId()) == null) {
				formBean.set(field.getId(), new FileProperty());
			}
		}
	}
}
