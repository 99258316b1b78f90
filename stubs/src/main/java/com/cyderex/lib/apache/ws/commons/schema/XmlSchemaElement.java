// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

public class XmlSchemaElement extends XmlSchemaObject {

	XmlSchemaElement(org.apache.ws.commons.schema.XmlSchemaElement target) {
		super(target);
	}

	@Override
	public org.apache.ws.commons.schema.XmlSchemaElement getTarget() {
		return (org.apache.ws.commons.schema.XmlSchemaElement) target;
	}

	public String getName() {
		return getTarget().getName();
	}

	public long getMinOccurs() {
		return getTarget().getMinOccurs();
	}
}
