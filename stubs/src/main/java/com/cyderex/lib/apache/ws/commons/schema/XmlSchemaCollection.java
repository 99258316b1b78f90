// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

import javax.xml.namespace.QName;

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

	public XmlSchemaType getTypeByQName(QName name) {
		return (XmlSchemaType) XmlSchemaObject.wrap(target.getTypeByQName(name));
	}
}
