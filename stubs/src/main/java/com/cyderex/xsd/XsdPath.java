// Stand-in for the platform class com.cyderex.xsd.XsdPath.
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.util.Collections;
import java.util.List;

/**
 * The path of schema objects (elements or attributes) from a class's root element down to the
 * object an attribute or role is mapped to.
 */
public class XsdPath {

	public final List<XmlSchemaObject> segments;

	public final XmlSchemaObject lastSegment;

	public XsdPath(List<XmlSchemaObject> segments) {
		this.segments = Collections.unmodifiableList(segments);
		this.lastSegment = segments.isEmpty() ? null : segments.get(segments.size() - 1);
	}

	public boolean isEmpty() {
		return segments.isEmpty();
	}
}
