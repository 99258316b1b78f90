/*
 * Rejects non-blank property values that EMailValidator does not accept, adding the rule's bundle
 * key as the error and returning SKIP; blank values pass with CONTINUE.
 */
package com.cyderex.components.web.validation;

import com.cyderex.components.web.validation.utils.EMailValidator;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class EMailValidationRuleService extends
		PropertyValidationRuleService<ValidatingProperty> {

	public EMailValidationRuleService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
	}

	public NextValidationPolicy validate(ValidatingProperty property)
			throws ValidationException {
		// The value is turned into text by BeanHelper.asString first, so non-string values are
		// checked by their string form.
		String value = BeanHelper.asString(property.getValue());
		if (!StringUtils.isBlank(value)) {
			if (!EMailValidator.isValid(value)) {
				property.addError(getBundleKey());
				return NextValidationPolicy.SKIP;
			}
		}
		return NextValidationPolicy.CONTINUE;
	}

}
