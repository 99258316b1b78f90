// Stand-in for the platform class com.cyderex.rtx.validation.ObjectValidationRuleService.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/** A rule on a whole object, e.g. a form. */
public abstract class ObjectValidationRuleService<T> extends ValidationRuleService<T> {

	public ObjectValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}
}
