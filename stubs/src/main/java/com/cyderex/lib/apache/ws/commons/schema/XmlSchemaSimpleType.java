// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

public class XmlSchemaSimpleType extends XmlSchemaType {

	XmlSchemaSimpleType(org.apache.ws.commons.schema.XmlSchemaSimpleType target) {
		super(target);
	}

	@Override
	public org.apache.ws.commons.schema.XmlSchemaSimpleType getTarget() {
		return (org.apache.ws.commons.schema.XmlSchemaSimpleType) target;
	}

	public XmlSchemaSimpleTypeContent getContent() {
		return (XmlSchemaSimpleTypeContent) wrap(getTarget().getContent());
	}
}
