// Stand-in for the platform interface com.cyderex.rtx.components.FormAwareService.
package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;
import java.util.Locale;

/** A component that fills fields of the page form. */
public interface FormAwareService {

	String getId();

	List<FormField> getFields();

	FormField getFieldById(String id);

	Object getFieldValue(FormBean form, String fieldId, NavigationContext context) throws RTXException;

	void localizeFields(FormBean form, Locale locale, NavigationContext context) throws RTXException;
}
