// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

import java.io.Reader;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.ValidationEventHandler;

/**
 * A set of schemas read by Apache XmlSchema. Apache's XmlSchemaCollection is final, so this class
 * wraps one (getTarget()) instead of extending it; a new one already holds the XSD built-in types.
 */
public class XmlSchemaCollection {

	private final org.apache.ws.commons.schema.XmlSchemaCollection target;

	public XmlSchemaCollection() {
		this(new org.apache.ws.commons.schema.XmlSchemaCollection());
	}

	public XmlSchemaCollection(org.apache.ws.commons.schema.XmlSchemaCollection target) {
		this.target = target;
	}

	public org.apache.ws.commons.schema.XmlSchemaCollection getTarget() {
		return target;
	}

	public XmlSchema read(Reader reader) {
		return (XmlSchema) XmlSchemaObject.wrap(target.read(reader, new ValidationEventHandler()));
	}

	public XmlSchemaType getTypeByQName(QName name) {
		return (XmlSchemaType) XmlSchemaObject.wrap(target.getTypeByQName(name));
	}

	public XmlSchemaElement getElementByQName(QName name) {
		return (XmlSchemaElement) XmlSchemaObject.wrap(target.getElementByQName(name));
	}
}
