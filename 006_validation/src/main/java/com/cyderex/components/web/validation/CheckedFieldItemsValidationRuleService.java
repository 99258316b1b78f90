/*
 * Checks how many values a single field holds against a configured count. The check uses one of
 * three predicates, eq, min or max, read from the rule descriptor together with the count. On
 * failure it adds an error carrying the count as a message argument and returns SKIP.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

public class CheckedFieldItemsValidationRuleService extends PropertyValidationRuleService<ValidatingField> {

	private final String predicate;

	private final int itemCount;

	public CheckedFieldItemsValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		this.predicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
		String value = DescriptorHelper.getChildValue(descr, "ItemCount", true, this);
		try {
			// A non-integer ItemCount stops the rule from being constructed at all.
			this.itemCount = Integer.parseInt(value);
		} catch (Exception e) {
			throw new RTXException("Invalid item count validation value '" + value + "'", e);
		}
	}

	@Override
	public NextValidationPolicy validate(ValidatingField field) throws ValidationException {
		Object items[] = field.getValues();
		if (getLog().isTraceEnabled()) {
			logTrace(new StringBuilder().append("Checked Condition: ").append(this.predicate).append(" ")
					.append(this.itemCount).toString());
			logTrace(new StringBuilder().append("Checked Items: ").append(ArrayUtils.toString(items)).toString());
		}
		// A field with no values array counts as holding zero items.
		int size = items == null ? 0 : items.length;
		// An unrecognised predicate leaves validationOk true, so the field always passes.
		boolean validationOk = true;
		if ("eq".equals(this.predicate)) {
			validationOk = (size == this.itemCount);
		} else if ("min".equals(this.predicate)) {
			// With "min" and itemCount 2, one checked value gives 2 <= 1, which is false, and the
			// error is added.
			validationOk = (this.itemCount <= size);
		} else if ("max".equals(this.predicate)) {
			validationOk = (this.itemCount >= size);
		}
		if (!validationOk) {
			field.addError(computeBundleKey()).arg("itemCount", Integer.toString(this.itemCount));
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}

	/**
	 * A custom error message is looked up under the rule's name. Otherwise the key is derived from
	 * the predicate, for example "CheckedItemsValidationRule.max".
	 */
	private String computeBundleKey() {
		String bundleKey = null;
		if (hasCustomErrorMessage()) {
			bundleKey = getName();
		} else {
			bundleKey = new StringBuilder().append("CheckedItemsValidationRule.").append(this.predicate).toString();
		}
		return bundleKey;
	}
}
