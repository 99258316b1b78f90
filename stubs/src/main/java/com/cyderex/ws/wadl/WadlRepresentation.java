// Stand-in for the platform class com.cyderex.ws.wadl.WadlRepresentation.
package com.cyderex.ws.wadl;

import com.cyderex.ws.ContentType;

import org.apache.ws.commons.schema.XmlSchemaElement;

/** A WADL <representation mediaType=".." element="prefix:name"/>: its content type and schema element. */
public class WadlRepresentation {

	private final ContentType contentType;
	private final XmlSchemaElement element;

	WadlRepresentation(ContentType contentType, XmlSchemaElement element) {
		this.contentType = contentType;
		this.element = element;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public XmlSchemaElement getElement() {
		return element;
	}
}
