// Stand-in helper of the platform package com.cyderex.rtx.ws: reads the parameter descriptors.
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.xsd.XsdBaseType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

class ParameterSupport {

	static String required(Element element, String name) throws RTXException {
		String value = element.attributeValue(name);
		if (StringUtils.isBlank(value)) {
			throw new RTXException("Missing attribute '" + name + "' in " + element.asXML());
		}
		return value;
	}

	static String attribute(Element element, String name, String defaultValue) {
		return StringUtils.defaultIfEmpty(element.attributeValue(name), defaultValue);
	}

	/** The XSD base type named by @type (an XSD local name, default string). */
	static XsdBaseType type(Element element) throws RTXException {
		String name = attribute(element, "type", "string");
		XsdBaseType type = XsdBaseType.getByName(name);
		if (type == null) {
			throw new RTXException("Unknown XSD type '" + name + "' in " + element.asXML());
		}
		return type;
	}

	/** minOccurs/maxOccurs: a number, "unbounded" is Integer.MAX_VALUE. */
	static int occurs(Element element, String name, int defaultValue) {
		String value = element.attributeValue(name);
		if ("unbounded".equals(value)) {
			return Integer.MAX_VALUE;
		}
		return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
	}
}
