/*
 * A row rule that gates the rest of a row's validation on whether the row is checked. It reads the
 * field named after the form service id plus "Checked" and the row's "key" field. It returns
 * CONTINUE only when the key value is among the checked values, and SKIP otherwise.
 */
package com.cyderex.components.web.content.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.validation.PropertyValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

public class MultipleFormCheckedRowValidationRuleService extends PropertyValidationRuleService<ValidatingField> {

	public MultipleFormCheckedRowValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}

	@Override
	public NextValidationPolicy validate(ValidatingField field) throws ValidationException {
		// the row is validated only if its key is among the checked ones
		ValidatingField checkedField = (ValidatingField) field.getElementById(field.getFormAwareService().getId() + "Checked");
		ValidatingField keyField = (ValidatingField) field.getElementById("key");
		// If either field is absent, the row is skipped rather than validated.
		if (checkedField != null && keyField != null) {
			// ArrayUtils.contains compares with equals and gives false for a null array. With
			// service id "orders", field "ordersChecked" holding {"3","7"}: key "7" continues and
			// key "5" skips.
			if (ArrayUtils.contains(checkedField.getValues(), keyField.getValue())) {
				return NextValidationPolicy.CONTINUE;
			}
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.SKIP;
	}
}
