// Stand-in for the platform class com.cyderex.xsd.validation.SimpleTypeValidator.
package com.cyderex.xsd.validation;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaFacet;
import org.apache.ws.commons.schema.XmlSchemaFractionDigitsFacet;
import org.apache.ws.commons.schema.XmlSchemaLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMinExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaPatternFacet;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaTotalDigitsFacet;

/**
 * Checks a text value against an XSD simple type: the lexical form of its built-in base type, then
 * the facets of each restriction step (length, pattern, enumeration, bounds, digits). A value the
 * base type cannot parse makes validate() throw; a facet it breaks gives an XsdErrorMessage
 * "xsd.&lt;facet&gt;" with the facet value as argument.
 */
public class SimpleTypeValidator {

	private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	private final org.apache.ws.commons.schema.XmlSchemaSimpleType type;

	private final org.apache.ws.commons.schema.XmlSchemaCollection schemas;

	public SimpleTypeValidator(XmlSchemaSimpleType type, XmlSchemaCollection schemas) {
		this.type = type.getTarget();
		this.schemas = schemas == null ? null : schemas.getTarget();
	}

	/** Null when the value is valid. */
	public XsdErrorMessage validate(String value) throws Exception {
		if (value == null) {
			value = "";
		}
		// Restriction steps from this type up to a built-in type.
		List<XmlSchemaSimpleTypeRestriction> steps = new ArrayList<XmlSchemaSimpleTypeRestriction>();
		org.apache.ws.commons.schema.XmlSchemaSimpleType t = type;
		String builtIn = null;
		while (builtIn == null) {
			XmlSchemaSimpleTypeContent content = t.getContent();
			if (content instanceof XmlSchemaSimpleTypeRestriction) {
				XmlSchemaSimpleTypeRestriction r = (XmlSchemaSimpleTypeRestriction) content;
				steps.add(r);
				QName base = r.getBaseTypeName();
				if (r.getBaseType() != null) {
					t = r.getBaseType();
				} else if (base != null && XSD.equals(base.getNamespaceURI())) {
					builtIn = base.getLocalPart();
				} else {
					t = (org.apache.ws.commons.schema.XmlSchemaSimpleType) lookup(base);
				}
			} else if (t.getQName() != null && XSD.equals(t.getQName().getNamespaceURI())) {
				builtIn = t.getName();
			} else {
				throw new IllegalArgumentException("Simple type without content: " + t.getQName());
			}
		}
		String text = "string".equals(builtIn) ? value : "normalizedString".equals(builtIn) ? value.replaceAll(
				"[\t\n\r]", " ") : value.replaceAll("[ \t\n\r]+", " ").trim();
		Object parsed = parse(builtIn, text);
		return checkFacets(steps, text, parsed);
	}

	private org.apache.ws.commons.schema.XmlSchemaType lookup(QName name) {
		org.apache.ws.commons.schema.XmlSchemaType found = schemas != null ? schemas.getTypeByQName(name) : null;
		if (found == null) {
			throw new IllegalArgumentException("Unknown type " + name);
		}
		return found;
	}

	private static final Pattern FLOAT = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|-?INF|NaN");

	private static final Pattern HEX = Pattern.compile("([0-9a-fA-F]{2})*");

	private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/= ]*");

	private static final Pattern NCNAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}._-]*");

	/** The value in the built-in type (BigDecimal, Double, XMLGregorianCalendar, ...); throws on a bad lexical form. */
	static Object parse(String builtIn, String text) throws Exception {
		if ("decimal".equals(builtIn)) {
			if (!text.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)")) {
				throw new NumberFormatException(text);
			}
			return new BigDecimal(text);
		}
		BigInteger[] range = integerRange(builtIn);
		if (range != null) {
			if (!text.matches("[+-]?\\d+")) {
				throw new NumberFormatException(text);
			}
			BigDecimal v = new BigDecimal(text);
			if ((range[0] != null && v.compareTo(new BigDecimal(range[0])) < 0)
					|| (range[1] != null && v.compareTo(new BigDecimal(range[1])) > 0)) {
				throw new NumberFormatException(text + " is out of the range of " + builtIn);
			}
			return v;
		}
		if ("float".equals(builtIn) || "double".equals(builtIn)) {
			if (!FLOAT.matcher(text).matches()) {
				throw new NumberFormatException(text);
			}
			return Double.valueOf(text.replace("INF", "Infinity"));
		}
		if ("boolean".equals(builtIn)) {
			if (!text.matches("true|false|1|0")) {
				throw new IllegalArgumentException(text);
			}
			return Boolean.valueOf("true".equals(text) || "1".equals(text));
		}
		QName calendarType = calendarType(builtIn);
		if (calendarType != null) {
			XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(text);
			if (!calendarType.equals(c.getXMLSchemaType())) {
				throw new IllegalArgumentException(text + " is not a " + builtIn);
			}
			return c;
		}
		if ("duration".equals(builtIn)) {
			return DatatypeFactory.newInstance().newDuration(text);
		}
		if ("hexBinary".equals(builtIn) && !HEX.matcher(text).matches()) {
			throw new IllegalArgumentException(text);
		}
		if ("base64Binary".equals(builtIn)
				&& (!BASE64.matcher(text).matches() || text.replace(" ", "").length() % 4 != 0)) {
			throw new IllegalArgumentException(text);
		}
		if (("NCName".equals(builtIn) || "ID".equals(builtIn) || "IDREF".equals(builtIn) || "ENTITY"
				.equals(builtIn)) && !NCNAME.matcher(text).matches()) {
			throw new IllegalArgumentException(text);
		}
		if ("language".equals(builtIn) && !text.matches("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*")) {
			throw new IllegalArgumentException(text);
		}
		return text;
	}

	private static BigInteger[] integerRange(String t) {
		if ("integer".equals(t)) {
			return new BigInteger[] { null, null };
		} else if ("long".equals(t)) {
			return range(Long.MIN_VALUE, Long.MAX_VALUE);
		} else if ("int".equals(t)) {
			return range(Integer.MIN_VALUE, Integer.MAX_VALUE);
		} else if ("short".equals(t)) {
			return range(Short.MIN_VALUE, Short.MAX_VALUE);
		} else if ("byte".equals(t)) {
			return range(Byte.MIN_VALUE, Byte.MAX_VALUE);
		} else if ("nonNegativeInteger".equals(t)) {
			return new BigInteger[] { BigInteger.ZERO, null };
		} else if ("positiveInteger".equals(t)) {
			return new BigInteger[] { BigInteger.ONE, null };
		} else if ("nonPositiveInteger".equals(t)) {
			return new BigInteger[] { null, BigInteger.ZERO };
		} else if ("negativeInteger".equals(t)) {
			return new BigInteger[] { null, BigInteger.ONE.negate() };
		} else if ("unsignedLong".equals(t)) {
			return new BigInteger[] { BigInteger.ZERO, new BigInteger("18446744073709551615") };
		} else if ("unsignedInt".equals(t)) {
			return range(0, 4294967295L);
		} else if ("unsignedShort".equals(t)) {
			return range(0, 65535);
		} else if ("unsignedByte".equals(t)) {
			return range(0, 255);
		}
		return null;
	}

	private static BigInteger[] range(long min, long max) {
		return new BigInteger[] { BigInteger.valueOf(min), BigInteger.valueOf(max) };
	}

	private static QName calendarType(String t) {
		if ("dateTime".equals(t)) {
			return DatatypeConstants.DATETIME;
		} else if ("date".equals(t)) {
			return DatatypeConstants.DATE;
		} else if ("time".equals(t)) {
			return DatatypeConstants.TIME;
		} else if ("gYear".equals(t)) {
			return DatatypeConstants.GYEAR;
		} else if ("gYearMonth".equals(t)) {
			return DatatypeConstants.GYEARMONTH;
		} else if ("gMonth".equals(t)) {
			return DatatypeConstants.GMONTH;
		} else if ("gMonthDay".equals(t)) {
			return DatatypeConstants.GMONTHDAY;
		} else if ("gDay".equals(t)) {
			return DatatypeConstants.GDAY;
		}
		return null;
	}

	/**
	 * Facets of every step must hold; the patterns of one step are alternatives. Steps are checked
	 * from the base type down, so the least derived restriction reports first.
	 */
	private XsdErrorMessage checkFacets(List<XmlSchemaSimpleTypeRestriction> steps, String text, Object parsed)
			throws Exception {
		int length = text.length();
		for (int s = steps.size() - 1; s >= 0; s--) {
			List<String> patterns = new ArrayList<String>();
			List<String> enumeration = new ArrayList<String>();
			boolean enumMatched = false;
			for (Iterator<?> i = steps.get(s).getFacets().getIterator(); i.hasNext();) {
				XmlSchemaFacet facet = (XmlSchemaFacet) i.next();
				String fv = String.valueOf(facet.getValue());
				if (facet instanceof XmlSchemaPatternFacet) {
					patterns.add(fv);
				} else if (facet instanceof XmlSchemaEnumerationFacet) {
					enumeration.add(fv);
					enumMatched |= sameValue(parsed, text, fv);
				} else if (facet instanceof XmlSchemaLengthFacet && length != Integer.parseInt(fv.trim())) {
					return new XsdErrorMessage("xsd.length").put("length", fv);
				} else if (facet instanceof XmlSchemaMinLengthFacet && length < Integer.parseInt(fv.trim())) {
					return new XsdErrorMessage("xsd.minLength").put("minLength", fv);
				} else if (facet instanceof XmlSchemaMaxLengthFacet && length > Integer.parseInt(fv.trim())) {
					return new XsdErrorMessage("xsd.maxLength").put("maxLength", fv);
				} else if (facet instanceof XmlSchemaMinInclusiveFacet && compare(parsed, fv) < 0) {
					return new XsdErrorMessage("xsd.minInclusive").put("minInclusive", fv);
				} else if (facet instanceof XmlSchemaMaxInclusiveFacet && compare(parsed, fv) > 0) {
					return new XsdErrorMessage("xsd.maxInclusive").put("maxInclusive", fv);
				} else if (facet instanceof XmlSchemaMinExclusiveFacet && compare(parsed, fv) <= 0) {
					return new XsdErrorMessage("xsd.minExclusive").put("minExclusive", fv);
				} else if (facet instanceof XmlSchemaMaxExclusiveFacet && compare(parsed, fv) >= 0) {
					return new XsdErrorMessage("xsd.maxExclusive").put("maxExclusive", fv);
				} else if (facet instanceof XmlSchemaTotalDigitsFacet && parsed instanceof BigDecimal
						&& digits((BigDecimal) parsed)[0] > Integer.parseInt(fv.trim())) {
					return new XsdErrorMessage("xsd.totalDigits").put("totalDigits", fv);
				} else if (facet instanceof XmlSchemaFractionDigitsFacet && parsed instanceof BigDecimal
						&& digits((BigDecimal) parsed)[1] > Integer.parseInt(fv.trim())) {
					return new XsdErrorMessage("xsd.fractionDigits").put("fractionDigits", fv);
				}
			}
			if (!patterns.isEmpty()) {
				boolean any = false;
				for (String p : patterns) {
					any |= Pattern.compile(p).matcher(text).matches();
				}
				if (!any) {
					return new XsdErrorMessage("xsd.pattern").put("pattern", StringUtils.join(patterns, ", "));
				}
			}
			if (!enumeration.isEmpty() && !enumMatched) {
				return new XsdErrorMessage("xsd.enumeration").put("enumeration", StringUtils.join(enumeration, ", "));
			}
		}
		return null;
	}

	private static boolean sameValue(Object parsed, String text, String facetValue) {
		try {
			return !(parsed instanceof String) ? compare(parsed, facetValue) == 0 : text.equals(facetValue);
		} catch (Exception e) {
			return false;
		}
	}

	/** Total digits and fraction digits of a decimal, trailing fraction zeros left out. */
	private static int[] digits(BigDecimal d) {
		BigDecimal n = d.stripTrailingZeros();
		int scale = Math.max(n.scale(), 0);
		int precision = n.scale() < 0 ? n.precision() - n.scale() : n.precision();
		return new int[] { Math.max(precision, scale), scale };
	}

	/** Compares the parsed value with a facet value of the same built-in type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object parsed, String facetValue) throws Exception {
		if (parsed instanceof BigDecimal) {
			return ((BigDecimal) parsed).compareTo(new BigDecimal(facetValue.trim()));
		} else if (parsed instanceof Double) {
			return ((Double) parsed).compareTo(Double.valueOf(facetValue.trim().replace("INF", "Infinity")));
		} else if (parsed instanceof XMLGregorianCalendar) {
			int r = ((XMLGregorianCalendar) parsed).compare(DatatypeFactory.newInstance().newXMLGregorianCalendar(
					facetValue.trim()));
			if (r == DatatypeConstants.INDETERMINATE) {
				throw new IllegalArgumentException("Indeterminate order against " + facetValue);
			}
			return r;
		} else if (parsed instanceof Comparable) {
			return ((Comparable) parsed).compareTo(facetValue);
		}
		throw new IllegalArgumentException("No order for " + parsed);
	}
}
