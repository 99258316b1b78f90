// Stand-in for the platform class com.cyderex.xsd.XmlSchemaCollectionFactory.
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;

public final class XmlSchemaCollectionFactory {

	private XmlSchemaCollectionFactory() {
	}

	/** A new collection; it holds the XSD built-in types under the XML Schema namespace. */
	public static XmlSchemaCollection create() {
		return new XmlSchemaCollection();
	}
}
