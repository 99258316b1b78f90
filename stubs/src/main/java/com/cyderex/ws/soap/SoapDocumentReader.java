// Stand-in for the platform class com.cyderex.ws.soap.SoapDocumentReader.
package com.cyderex.ws.soap;

import org.dom4j.Element;
import org.dom4j.QName;

public class SoapDocumentReader {

	public static Element getSOAPBody(Element envelope) {
		return envelope.element(new QName("Body", envelope.getNamespace()));
	}

	public static Element getSOAPHeader(Element envelope) {
		return envelope.element(new QName("Header", envelope.getNamespace()));
	}
}
