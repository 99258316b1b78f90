// Stand-in for the platform class com.cyderex.xsd.XsdBaseTypeConverters.
package com.cyderex.xsd;

import com.cyderex.xsd.objects.ByteArrayBinaryObject;
import com.cyderex.xsd.objects.IBinaryObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/** Converts between the XSD lexical forms of the built-in types and Java values. */
public final class XsdBaseTypeConverters {

	private XsdBaseTypeConverters() {
	}

	private static DatatypeFactory factory() {
		try {
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Java value of the text: numbers, Boolean, java.sql dates, IBinaryObject for binaries, else the text. */
	public static Object toJavaValue(XsdBaseType type, String text) throws Exception {
		if (text == null) {
			return null;
		}
		if (type == null) {
			return text;
		}
		String value = text.trim();
		switch (type) {
		case BOOLEAN:
			if ("true".equals(value) || "1".equals(value)) {
				return Boolean.TRUE;
			}
			if ("false".equals(value) || "0".equals(value)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("Not a boolean: " + text);
		case DECIMAL:
			return new BigDecimal(value);
		case INTEGER: case NONPOSITIVEINTEGER: case NEGATIVEINTEGER: case NONNEGATIVEINTEGER:
		case POSITIVEINTEGER: case UNSIGNEDLONG:
			return new BigInteger(value);
		case LONG: case UNSIGNEDINT:
			return Long.valueOf(value);
		case INT: case UNSIGNEDSHORT:
			return Integer.valueOf(value);
		case SHORT: case UNSIGNEDBYTE:
			return Short.valueOf(value);
		case BYTE:
			return Byte.valueOf(value);
		case FLOAT:
			return Float.valueOf(value);
		case DOUBLE:
			return Double.valueOf(value);
		case DATE:
			return new java.sql.Date(millis(value));
		case DATETIME:
			return new java.sql.Timestamp(millis(value));
		case TIME:
			return new java.sql.Time(millis(value));
		case BASE64BINARY: case HEXBINARY:
			return new ByteArrayBinaryObject(null, Binaries.getBytes(value, type));
		default:
			return text;
		}
	}

	private static long millis(String value) {
		XMLGregorianCalendar cal = factory().newXMLGregorianCalendar(value);
		if (cal.getYear() == DatatypeConstants.FIELD_UNDEFINED) {
			cal.setYear(1970);
			cal.setMonth(1);
			cal.setDay(1);
		}
		return cal.toGregorianCalendar().getTimeInMillis();
	}

	/** The XSD lexical form of the value for the type; null for null. */
	public static String toStringValue(XsdBaseType type, Object value) throws Exception {
		if (value == null) {
			return null;
		}
		if (value instanceof IBinaryObject) {
			return Binaries.toString((IBinaryObject) value, type);
		}
		if (value instanceof byte[]) {
			return Binaries.toString((byte[]) value, type);
		}
		if (value instanceof Date || value instanceof Calendar) {
			GregorianCalendar greg = new GregorianCalendar();
			if (value instanceof Date) {
				greg.setTime((Date) value);
			} else {
				greg.setTimeInMillis(((Calendar) value).getTimeInMillis());
			}
			XMLGregorianCalendar cal = factory().newXMLGregorianCalendar(greg);
			if (type == XsdBaseType.DATE) {
				return String.format("%04d-%02d-%02d", cal.getYear(), cal.getMonth(), cal.getDay());
			}
			if (type == XsdBaseType.TIME) {
				return String.format("%02d:%02d:%02d", cal.getHour(), cal.getMinute(), cal.getSecond());
			}
			return String.format("%04d-%02d-%02dT%02d:%02d:%02d", cal.getYear(), cal.getMonth(), cal.getDay(),
					cal.getHour(), cal.getMinute(), cal.getSecond());
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (type == XsdBaseType.BOOLEAN && value instanceof String) {
			return String.valueOf(toJavaValue(type, (String) value));
		}
		return value.toString();
	}
}
