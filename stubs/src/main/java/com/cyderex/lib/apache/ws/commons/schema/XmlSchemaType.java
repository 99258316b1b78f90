// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

public class XmlSchemaType extends XmlSchemaObject {

	XmlSchemaType(org.apache.ws.commons.schema.XmlSchemaType target) {
		super(target);
	}

	@Override
	public org.apache.ws.commons.schema.XmlSchemaType getTarget() {
		return (org.apache.ws.commons.schema.XmlSchemaType) target;
	}

	public String getName() {
		return getTarget().getName();
	}
}
