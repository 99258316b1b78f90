// Stand-in for the platform class com.cyderex.rtx.localization.LocalizationHelper.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public final class LocalizationHelper {

	private LocalizationHelper() {
	}

	/** The localizer of a generic type, or null when values of the type are not localized. */
	public static ValueLocalizer getLocalizer(String genericType) {
		if ("integer".equals(genericType) || "decimal".equals(genericType) || "float".equals(genericType)) {
			return new NumberLocalizer(genericType);
		} else if ("date".equals(genericType) || "time".equals(genericType) || "timestamp".equals(genericType)) {
			return new DateLocalizer(genericType);
		} else if ("boolean".equals(genericType)) {
			return new BooleanLocalizer();
		}
		return null;
	}

	public static boolean isLocalizedType(String typeName) {
		return getLocalizer(new LocalizationService().getGenericType(typeName)) != null;
	}

	public static boolean isDateTimeType(String typeName) {
		String generic = new LocalizationService().getGenericType(typeName);
		return "date".equals(generic) || "time".equals(generic) || "timestamp".equals(generic);
	}

	/** Checkbox values: "true", "on", "yes", "1" (any case). */
	public static boolean toBoolean(String value) {
		String v = StringUtils.trimToEmpty(value).toLowerCase(Locale.ENGLISH);
		return "true".equals(v) || "on".equals(v) || "yes".equals(v) || "1".equals(v);
	}

	/** Every page of the application is shown in the user's locale. */
	public static boolean isServiceLocalized(String pageId, NavigationContext context, RTXManager manager) {
		return true;
	}

	/** Parses the whole text or throws. */
	static Object parseWhole(Format format, String text) throws RTXException {
		ParsePosition pos = new ParsePosition(0);
		Object value = format.parseObject(text, pos);
		if (value == null || pos.getIndex() != text.length()) {
			throw new RTXException("Unparseable value '" + text + "'");
		}
		return value;
	}

	private static final class NumberLocalizer implements ValueLocalizer {
		private final String type;

		NumberLocalizer(String type) {
			this.type = type;
		}

		private DecimalFormat format(Locale locale, String pattern) {
			DecimalFormat f = new DecimalFormat(StringUtils.defaultIfEmpty(pattern, "#,##0.##########"),
					DecimalFormatSymbols.getInstance(locale == null ? Locale.ENGLISH : locale));
			f.setParseBigDecimal(!"float".equals(type));
			return f;
		}

		public String localize(String value, Locale locale, String pattern) throws RTXException {
			if (StringUtils.isBlank(value)) {
				return value;
			}
			try {
				return format(locale, pattern).format(new BigDecimal(value.trim()));
			} catch (NumberFormatException e) {
				throw new RTXException("Not a number: '" + value + "'", e);
			}
		}

		/** integer gives a Long (a BigDecimal beyond its range), decimal a BigDecimal, float a Double. */
		public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
			if (StringUtils.isBlank(value)) {
				return null;
			}
			Number n = (Number) parseWhole(format(locale, pattern), value.trim());
			if ("integer".equals(type)) {
				BigDecimal d = (BigDecimal) n;
				if (d.stripTrailingZeros().scale() > 0) {
					throw new RTXException("Not an integer: '" + value + "'");
				}
				return d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0
						&& d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 ? (Object) Long.valueOf(d.longValue())
						: d;
			} else if ("float".equals(type)) {
				return Double.valueOf(n.doubleValue());
			}
			return n;
		}
	}

	private static final class DateLocalizer implements ValueLocalizer {
		private final String type;

		DateLocalizer(String type) {
			this.type = type;
		}

		private SimpleDateFormat format(Locale locale, String pattern) {
			String p = StringUtils.defaultIfEmpty(pattern, new LocalizationService().getPattern(type, null));
			SimpleDateFormat f = new SimpleDateFormat(p, locale == null ? Locale.ENGLISH : locale);
			f.setLenient(false);
			return f;
		}

		public String localize(String value, Locale locale, String pattern) throws RTXException {
			if (StringUtils.isBlank(value)) {
				return value;
			}
			Date date;
			try {
				String v = value.trim();
				date = "date".equals(type) ? java.sql.Date.valueOf(v) : "time".equals(type) ? Time.valueOf(v)
						: Timestamp.valueOf(v);
			} catch (IllegalArgumentException e) {
				throw new RTXException("Not a " + type + ": '" + value + "'", e);
			}
			return format(locale, pattern).format(date);
		}

		/** date gives a java.sql.Date, time a java.sql.Time, timestamp a java.sql.Timestamp. */
		public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
			if (StringUtils.isBlank(value)) {
				return null;
			}
			long millis = ((Date) parseWhole(format(locale, pattern), value.trim())).getTime();
			return "date".equals(type) ? new java.sql.Date(millis) : "time".equals(type) ? new Time(millis)
					: new Timestamp(millis);
		}
	}

	private static final class BooleanLocalizer implements ValueLocalizer {

		public String localize(String value, Locale locale, String pattern) throws RTXException {
			return StringUtils.isBlank(value) ? value : String.valueOf(toBoolean(value));
		}

		public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
			return StringUtils.isBlank(value) ? null : Boolean.valueOf(toBoolean(value));
		}
	}
}
