// Stand-in for the platform class com.cyderex.xsd.XsdBaseType.
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/** The built-in XML Schema types that a simple type derives from; {@link #name} is the XSD local name. */
public enum XsdBaseType {
	ANYTYPE("anyType"), ANYSIMPLETYPE("anySimpleType"), STRING("string"), NORMALIZEDSTRING("normalizedString"),
	TOKEN("token"), LANGUAGE("language"), NAME("Name"), NCNAME("NCName"), ID("ID"), IDREF("IDREF"),
	ENTITY("ENTITY"), NMTOKEN("NMTOKEN"), ANYURI("anyURI"), QNAME("QName"), BOOLEAN("boolean"),
	DECIMAL("decimal"), INTEGER("integer"), NONPOSITIVEINTEGER("nonPositiveInteger"),
	NEGATIVEINTEGER("negativeInteger"), NONNEGATIVEINTEGER("nonNegativeInteger"),
	POSITIVEINTEGER("positiveInteger"), LONG("long"), INT("int"), SHORT("short"), BYTE("byte"),
	UNSIGNEDLONG("unsignedLong"), UNSIGNEDINT("unsignedInt"), UNSIGNEDSHORT("unsignedShort"),
	UNSIGNEDBYTE("unsignedByte"), FLOAT("float"), DOUBLE("double"), DATE("date"), DATETIME("dateTime"),
	TIME("time"), DURATION("duration"), GYEAR("gYear"), GYEARMONTH("gYearMonth"), GMONTH("gMonth"),
	GMONTHDAY("gMonthDay"), GDAY("gDay"), BASE64BINARY("base64Binary"), HEXBINARY("hexBinary");

	/** The XSD local name, e.g. "dateTime". */
	public final String name;

	private XsdBaseType(String name) {
		this.name = name;
	}

	private static final Map<String, XsdBaseType> BY_NAME = new HashMap<String, XsdBaseType>();
	private static final Map<String, XsdBaseType> BY_MODEL_TYPE = new HashMap<String, XsdBaseType>();
	static {
		for (XsdBaseType type : values()) {
			BY_NAME.put(type.name, type);
		}
		String[][] modelTypes = { { "string", "STRING" }, { "text", "STRING" }, { "password", "STRING" },
				{ "url", "ANYURI" }, { "email", "STRING" }, { "integer", "INTEGER" }, { "int", "INT" },
				{ "long", "LONG" }, { "short", "SHORT" }, { "byte", "BYTE" }, { "float", "DOUBLE" },
				{ "double", "DOUBLE" }, { "decimal", "DECIMAL" }, { "number", "DECIMAL" }, { "boolean", "BOOLEAN" },
				{ "date", "DATE" }, { "time", "TIME" }, { "timestamp", "DATETIME" }, { "datetime", "DATETIME" },
				{ "blob", "BASE64BINARY" }, { "binary", "BASE64BINARY" } };
		for (String[] pair : modelTypes) {
			BY_MODEL_TYPE.put(pair[0], valueOf(pair[1]));
		}
	}

	/** The type of the given XSD local name, or null. */
	public static XsdBaseType getByName(String xsdName) {
		return BY_NAME.get(xsdName);
	}

	/** The XSD type that stores values of a domain-model type (by its type name); STRING when unknown. */
	public static XsdBaseType getByWebMlType(String typeName) {
		XsdBaseType type = typeName == null ? null : BY_MODEL_TYPE.get(typeName.toLowerCase(Locale.ENGLISH));
		return type != null ? type : STRING;
	}

	/** Follows the restriction chain of the simple type up to the built-in type it derives from. */
	public static XsdBaseType get(XmlSchemaSimpleType simpleType, XmlSchemaCollection schemas) {
		return get(simpleType == null ? null : simpleType.getTarget(), schemas == null ? null : schemas.getTarget());
	}

	/** The same over the Apache XmlSchema objects. */
	public static XsdBaseType get(XmlSchemaType type, org.apache.ws.commons.schema.XmlSchemaCollection schemas) {
		for (int depth = 0; type != null && depth < 64; depth++) {
			QName qName = type.getQName();
			if (qName != null && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(qName.getNamespaceURI())) {
				XsdBaseType base = getByName(qName.getLocalPart());
				return base != null ? base : STRING;
			}
			if (!(type instanceof org.apache.ws.commons.schema.XmlSchemaSimpleType)) {
				return ANYTYPE;
			}
			XmlSchemaSimpleTypeContent content = ((org.apache.ws.commons.schema.XmlSchemaSimpleType) type).getContent();
			if (!(content instanceof XmlSchemaSimpleTypeRestriction)) {
				return STRING; // lists and unions are read as text
			}
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) content;
			QName baseName = restriction.getBaseTypeName();
			if (baseName != null && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(baseName.getNamespaceURI())) {
				XsdBaseType base = getByName(baseName.getLocalPart());
				return base != null ? base : STRING;
			}
			type = restriction.getBaseType() != null ? restriction.getBaseType()
					: (schemas != null && baseName != null ? schemas.getTypeByQName(baseName) : null);
		}
		return STRING;
	}
}
