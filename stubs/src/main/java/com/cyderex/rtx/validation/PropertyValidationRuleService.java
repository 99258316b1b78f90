// Stand-in for the platform class com.cyderex.rtx.validation.PropertyValidationRuleService.
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/** A rule on one property: a form field or an attribute of a domain object. */
public abstract class PropertyValidationRuleService<T extends ValidatingProperty> extends ValidationRuleService<T> {

	public PropertyValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}
}
