// Stand-in for the platform interface com.cyderex.rtx.validation.FormValidationSupport.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.context.FormContext;

/** Tells which fields of a form are shown (hidden fields are neither validated nor stored). */
public interface FormValidationSupport {

	boolean isFieldVisible(String fieldId, FormContext formContext);
}
