// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchema (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

public class XmlSchema extends XmlSchemaObject {

	XmlSchema(org.apache.ws.commons.schema.XmlSchema target) {
		super(target);
	}

	@Override
	public org.apache.ws.commons.schema.XmlSchema getTarget() {
		return (org.apache.ws.commons.schema.XmlSchema) target;
	}
}
