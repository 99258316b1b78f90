// Stand-in for the platform interface com.cyderex.rtx.localization.ValueLocalizer.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;

import java.util.Locale;

/**
 * Turns a value of one generic type between its canonical text (e.g. "1234.5", "2024-01-31") and
 * the text of a locale and pattern.
 */
public interface ValueLocalizer {

	/** The canonical text shown in the locale's form; throws when it is not a value of the type. */
	String localize(String value, Locale locale, String pattern) throws RTXException;

	/** The typed value of a localized text; throws when the whole text does not parse. */
	Object delocalize(String value, Locale locale, String pattern) throws RTXException;
}
