// Stand-in for the platform class com.cyderex.rtx.validation.CheckedObjectField.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;

/** The field that holds the keys of the checked rows of a list: id "&lt;serviceId&gt;Checked". */
public class CheckedObjectField implements FormField {

	private final FormAwareService service;

	public CheckedObjectField(FormAwareService service) {
		this.service = service;
	}

	public String getId() {
		return service.getId() + "Checked";
	}

	public String getName() {
		return getId();
	}

	public String getType() {
		return "string";
	}

	public boolean isLocalized() {
		return false;
	}

	public String getIndexedListProperty() {
		return null;
	}

	public FormAwareService getFormAwareService() {
		return service;
	}
}
