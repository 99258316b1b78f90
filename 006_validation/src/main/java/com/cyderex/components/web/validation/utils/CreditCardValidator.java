package com.cyderex.components.web.validation.utils;

/**
 * Checks a credit-card number: 12 to 19 digits, optionally grouped with spaces or dashes, with a
 * valid Luhn (mod 10) check digit.
 */
public final class CreditCardValidator {

	public static boolean isValid(String value) {
		if (value == null) {
			return false;
		}
		String digits = value.trim().replaceAll("[ -]", "");
		if (digits.length() < 12 || digits.length() > 19) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			char c = digits.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			int d = c - '0';
			if (doubled) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}
}
