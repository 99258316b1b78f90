/*
 * Form-level rule that counts the items checked in a form's checked-items component and compares
 * the count with a configured number. It finds the component by the first form field whose id ends
 * with "Checked", then reads that field's submitted values through the validating form. The
 * eq/min/max comparison and the error key follow the same rules as the single-field variant. The
 * error is attached to the checked-items field, not the form.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.ObjectValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingForm;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

public class CheckedItemsValidationRuleService extends ObjectValidationRuleService<ValidatingForm> {

	/**
	 * Suffix that marks a field as a checked-items component, as in "ordersChecked".
	 */
	protected static String CHECKED_SUFFIX = "Checked";

	private final String predicate;

	private final int itemCount;

	public CheckedItemsValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		this.predicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
		String value = DescriptorHelper.getChildValue(descr, "ItemCount", true, this);
		try {
			// A non-integer ItemCount stops the rule from being constructed.
			this.itemCount = Integer.parseInt(value);
		} catch (Exception e) {
			throw new RTXException("Invalid item count validation value '" + value + "'", e);
		}
	}

	@Override
	public NextValidationPolicy validate(ValidatingForm form) throws ValidationException {

		FormAwareService formAwareService = form.getValidatingFormAwareService();
		FormField checkedItemField = null;

		// Only the first matching field in getFields order is used; any later fields ending in
		// "Checked" are ignored.
		for (FormField field : formAwareService.getFields()) {
			if (field.getId().endsWith(CHECKED_SUFFIX)) {
				// We search for an id pattern that identifies a Checked Item Component
				checkedItemField = field;
				break;
			}
		}

		// A form without such a field fails validation with an exception instead of an error
		// message.
		if (checkedItemField == null) {
			throw new ValidationException(new StringBuilder().append("Unable to find checked items field (<componentId>")
					.append(CHECKED_SUFFIX).append(")")
					.toString());
		}

		// The validating view of the same field supplies the submitted values and receives any
		// error.
		ValidatingField itemsField = form.getElementById(checkedItemField.getId());

		Object items[] = itemsField.getValues();

		if (getLog().isTraceEnabled()) {
			logTrace(new StringBuilder().append("Checked Condition: ").append(this.predicate).append(" ")
					.append(this.itemCount).toString());
			logTrace(new StringBuilder().append("Checked Items: ").append(ArrayUtils.toString(items)).toString());
		}
		// A missing values array counts as zero checked items. For example, with "eq" and
		// itemCount 0 that passes.
		int size = items == null ? 0 : items.length;
		// Predicates other than eq, min and max leave this true, so the form passes.
		boolean validationOk = true;
		if ("eq".equals(this.predicate)) {
			validationOk = (size == this.itemCount);
		} else if ("min".equals(this.predicate)) {
			validationOk = (this.itemCount <= size);
		} else if ("max".equals(this.predicate)) {
			validationOk = (this.itemCount >= size);
		}
		if (!validationOk) {
			itemsField.addError(computeBundleKey()).arg("itemCount", Integer.toString(this.itemCount));
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}

	/**
	 * Without a custom message the key depends on the predicate, for example
	 * "CheckedItemsValidationRule.eq". It is shared with CheckedFieldItemsValidationRuleService,
	 * so both rules use the same default messages.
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
