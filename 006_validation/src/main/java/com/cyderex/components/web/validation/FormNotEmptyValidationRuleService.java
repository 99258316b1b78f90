/*
 * Adds a form-level error and returns SKIP when every field of the form's form-aware service is
 * blank, so at least one field must be filled in; otherwise it returns CONTINUE.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.validation.ObjectValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingForm;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FormNotEmptyValidationRuleService extends
		ObjectValidationRuleService<ValidatingForm> {

	public FormNotEmptyValidationRuleService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
	}

	public NextValidationPolicy validate(ValidatingForm form)
			throws ValidationException {
		FormAwareService formAwareService = form.getValidatingFormAwareService();
		boolean empty = true;
		// The loop checks all fields without stopping at the first filled one; a field with no
		// matching validating field counts as empty, and whitespace-only input counts as blank.
		for (Iterator<?> i = formAwareService.getFields().iterator(); i.hasNext(); ) {
			FormField ffield = (FormField) i.next();
			ValidatingField vfield = form.getElementById(ffield.getId());
			if (vfield != null && !StringUtils.isBlank(vfield.getInputValue())) {
				empty = false;
			}
		}
		if (empty) {
			// Notify the error.
			form.addError(getBundleKey());
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}

}
