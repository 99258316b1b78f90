// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeContent (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

public class XmlSchemaSimpleTypeContent extends XmlSchemaObject {

	XmlSchemaSimpleTypeContent(org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent target) {
		super(target);
	}
}
