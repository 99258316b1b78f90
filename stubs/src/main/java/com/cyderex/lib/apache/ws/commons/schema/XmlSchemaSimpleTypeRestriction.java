// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

import javax.xml.namespace.QName;

public class XmlSchemaSimpleTypeRestriction extends XmlSchemaSimpleTypeContent {

	XmlSchemaSimpleTypeRestriction(org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction target) {
		super(target);
	}

	public QName getBaseTypeName() {
		return ((org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction) target).getBaseTypeName();
	}
}
