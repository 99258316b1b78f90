package com.cyderex.components.web.validation.utils;

import java.util.regex.Pattern;

/**
 * Checks the syntax of an e-mail address: a dot-atom local part, an "@", and a domain of at least
 * two dot-separated labels whose last label is alphabetic.
 */
public final class EMailValidator {

	private static final String ATOM = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+";

	private static final String LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?";

	private static final Pattern ADDRESS = Pattern.compile("^" + ATOM + "(?:\\." + ATOM + ")*@(?:" + LABEL
			+ "\\.)+[A-Za-z]{2,63}$");

	public static boolean isValid(String value) {
		if (value == null || value.length() > 254) {
			return false;
		}
		int at = value.lastIndexOf('@');
		// The local part is limited to 64 characters.
		return at > 0 && at <= 64 && ADDRESS.matcher(value).matches();
	}
}
