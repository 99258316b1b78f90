// Stand-in for the platform class com.cyderex.xsd.XsdPath.
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

/**
 * Where an attribute or role is mapped: the schema object (element or attribute) at the end of its
 * path below the class's root element.
 */
public class XsdPath {

	public final XmlSchemaObject lastSegment;

	public XsdPath(XmlSchemaObject lastSegment) {
		this.lastSegment = lastSegment;
	}

	public boolean isEmpty() {
		return lastSegment == null;
	}
}
