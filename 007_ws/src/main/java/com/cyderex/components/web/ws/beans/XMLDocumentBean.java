/*
 * Component bean that stores a dom4j Document under the "xmlDocument" key. The getter casts the
 * stored value, so a non-Document stored there throws ClassCastException.
 */
package com.cyderex.components.web.ws.beans;

import com.cyderex.rtx.beans.HybridComponentBean;

import org.dom4j.Document;

/**
 *         The component XMLDocumentBean
 * 
 */
public class XMLDocumentBean extends HybridComponentBean {

	/**
	 * The serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	public Document getXmlDocument() {
		return (Document) get("xmlDocument");
	}

	public void setXmlDocument(Document xmlDocument) {
		put("xmlDocument", xmlDocument);
	}
}
