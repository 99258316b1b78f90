// Stand-in for the platform class com.cyderex.ws.soap.SoapDocumentBuilder.
package com.cyderex.ws.soap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SoapDocumentBuilder {

	public static Element addSOAPEnvelope(Document doc, SoapVersion version) {
		return doc.addElement(new QName("Envelope", new Namespace("soap", version.namespaceURI)));
	}

	public static Element addSOAPBody(Element envelope) {
		return envelope.addElement(new QName("Body", envelope.getNamespace()));
	}

	/** SOAP 1.1: faultcode/faultstring; SOAP 1.2: Code/Value and Reason/Text. */
	public static Element addSOAPFault(Element body, String message) {
		Namespace ns = body.getNamespace();
		Element fault = body.addElement(new QName("Fault", ns));
		if (SoapVersion.SOAP_12 == SoapVersion.of(ns.getURI())) {
			fault.addElement(new QName("Code", ns)).addElement(new QName("Value", ns)).setText(ns.getPrefix() + ":Receiver");
			fault.addElement(new QName("Reason", ns)).addElement(new QName("Text", ns)).setText(message == null ? "" : message);
		} else {
			fault.addElement("faultcode").setText(ns.getPrefix() + ":Server");
			fault.addElement("faultstring").setText(message == null ? "" : message);
		}
		return fault;
	}

	public static Element addSOAPFaultDetail(Element fault, Object detail) {
		Namespace ns = fault.getNamespace();
		Element element = SoapVersion.SOAP_12 == SoapVersion.of(ns.getURI()) ? fault.addElement(new QName("Detail", ns)) : fault.addElement("detail");
		addContent(element, detail);
		return element;
	}

	/** Adds the detail to the element: a copy of a Document's root or an Element, else its text. */
	public static void addContent(Element element, Object detail) {
		if (detail instanceof Document) {
			detail = ((Document) detail).getRootElement();
		}
		if (detail instanceof Element) {
			element.add(((Element) detail).createCopy());
		} else if (detail != null) {
			element.setText(detail.toString());
		}
	}
}
