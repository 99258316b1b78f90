// Stand-in for the platform class com.cyderex.rtx.localization.LocalizationService.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.context.NavigationContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The application's locales and the default patterns of the localized types. Without a locale,
 * patterns are the canonical ones (yyyy-MM-dd, #,##0.00, ...).
 */
public class LocalizationService {

	public Locale getDefaultLocale() {
		return Locale.ENGLISH;
	}

	/** The first preferred locale, else the default one. */
	public Locale getLocale(List<Locale> preferred, NavigationContext context) {
		return preferred == null || preferred.isEmpty() || preferred.get(0) == null ? getDefaultLocale()
				: preferred.get(0);
	}

	/**
	 * integer (also byte, short, int, long), decimal, float (also double), date, time, timestamp,
	 * boolean; any other type is returned as it is.
	 */
	public String getGenericType(String type) {
		if ("byte".equals(type) || "short".equals(type) || "int".equals(type) || "long".equals(type)) {
			return "integer";
		} else if ("double".equals(type)) {
			return "float";
		} else if ("datetime".equals(type)) {
			return "timestamp";
		}
		return type;
	}

	/** The default pattern of a type in a locale (canonical for a null locale); null for other types. */
	public String getPattern(String type, Locale locale) {
		String generic = getGenericType(type);
		if ("integer".equals(generic)) {
			return "#,##0";
		} else if ("decimal".equals(generic) || "float".equals(generic)) {
			return locale == null ? "#,##0.00" : "#,##0.##########";
		} else if ("date".equals(generic)) {
			return locale == null ? "yyyy-MM-dd" : fourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT, locale));
		} else if ("time".equals(generic)) {
			return locale == null ? "HH:mm:ss" : ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM,
					locale)).toPattern();
		} else if ("timestamp".equals(generic)) {
			return getPattern("date", locale) + " " + getPattern("time", locale);
		}
		return null;
	}

	private static String fourDigitYear(DateFormat format) {
		String pattern = ((SimpleDateFormat) format).toPattern();
		return pattern.contains("yyyy") ? pattern : pattern.replace("yy", "yyyy");
	}
}
