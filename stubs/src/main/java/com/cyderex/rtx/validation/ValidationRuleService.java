// Stand-in for the platform class com.cyderex.rtx.validation.ValidationRuleService.
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.core.AbstractService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The base of every validation rule. The descriptor may carry a custom message
 * (&lt;ErrorMessage&gt; child); the "element" attribute names the field the rule is attached to.
 */
public abstract class ValidationRuleService<T> extends AbstractService {

	private final String elementId;

	private final String errorMessage;

	public ValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		this.elementId = descr == null ? null : descr.attributeValue("element");
		this.errorMessage = descr == null ? null : StringUtils.trimToNull(descr.elementText("ErrorMessage"));
	}

	public abstract NextValidationPolicy validate(T object) throws ValidationException;

	/** The rule's class name without "Service", e.g. "CompareValidationRule". */
	public String getTypeName() {
		return StringUtils.removeEnd(getClass().getSimpleName(), "Service");
	}

	public boolean hasCustomErrorMessage() {
		return errorMessage != null;
	}

	/** The message key: the rule's name when it has a custom message, else its type name. */
	public String getBundleKey() {
		return hasCustomErrorMessage() ? getName() : getTypeName();
	}

	/** The id of the field the rule is attached to. */
	public String getElementId() {
		return elementId;
	}

	/** The input as typed when the property keeps it, else its value, as text. */
	public String getRawValue(ValidatingProperty property) {
		return BeanHelper.asString(property.hasRawValue() ? property.getRawValue() : property.getValue());
	}

	public void setValue(ValidatingProperty property, Object value) {
		property.setValue(value);
	}

	/** Called when the host drops the rule. */
	public void dispose() {
	}
}
