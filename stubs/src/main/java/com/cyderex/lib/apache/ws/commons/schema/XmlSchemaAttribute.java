// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

public class XmlSchemaAttribute extends XmlSchemaObject {

	XmlSchemaAttribute(org.apache.ws.commons.schema.XmlSchemaAttribute target) {
		super(target);
	}

	@Override
	public org.apache.ws.commons.schema.XmlSchemaAttribute getTarget() {
		return (org.apache.ws.commons.schema.XmlSchemaAttribute) target;
	}

	public String getName() {
		return getTarget().getName();
	}
}
