// Stand-in for the platform interface com.cyderex.rtx.components.FormField.
package com.cyderex.rtx.components;

public interface FormField {

	String getId();

	String getName();

	String getType();

	boolean isLocalized();

	String getIndexedListProperty();

	FormAwareService getFormAwareService();
}
