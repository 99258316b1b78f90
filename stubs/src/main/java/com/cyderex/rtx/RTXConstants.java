// Stand-in for the platform class com.cyderex.rtx.RTXConstants.
package com.cyderex.rtx;

/** Keys and markers shared by the host and the components. */
public final class RTXConstants {

	/** A request value that tells a form to leave its field unchanged. */
	public static final String IGNORE_PARAM_VALUE = "$$IGNORE$$";

	/** Request flag: a view component runs as an operation. */
	public static final String IN_OPERATION = "com.cyderex.rtx.IN_OPERATION";

	/** Request key of the page form bean. */
	public static final String PAGE_FORM_BEAN = "com.cyderex.rtx.PAGE_FORM_BEAN";
}
