// Stand-in for the platform interface com.cyderex.rtx.validation.ValidatingForm.
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;

import java.util.Locale;

/** A page form under validation. */
public interface ValidatingForm {

	FormContext getFormContext();

	NavigationContext getNavigationContext();

	FormAwareService getValidatingFormAwareService();

	/** The field with the given id, or null. */
	ValidatingField getElementById(String id);

	/** An error on the form itself. */
	ValidationError addError(String key);

	Locale getLocale();
}
