// Stand-in for the platform class com.cyderex.rtx.xml.XMLUtils.
package com.cyderex.rtx.xml;

import java.io.InputStream;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/** dom4j helpers: new documents, parsing and serialising. */
public final class XMLUtils {

	private XMLUtils() {
	}

	public static Document newDocument() {
		return DocumentHelper.createDocument();
	}

	public static Document parse(InputStream in) throws DocumentException {
		return new SAXReader().read(in);
	}

	public static Document parse(String text) throws DocumentException {
		return new SAXReader().read(new StringReader(text));
	}

	public static String toString(Node node) {
		return node == null ? null : node.asXML();
	}
}
