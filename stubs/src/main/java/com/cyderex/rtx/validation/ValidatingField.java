// Stand-in for the platform interface com.cyderex.rtx.validation.ValidatingField.
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.rtx.components.FormAwareService;

/** A field of a page form under validation. */
public interface ValidatingField extends ValidatingProperty {

	ValidatingForm getForm();

	FormAwareService getFormAwareService();

	/** All values of a multi-value field (one element for a single value, empty for none). */
	Object[] getValues();

	/** The input as submitted, as text. */
	String getInputValue();
}
