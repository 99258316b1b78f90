// Stand-in for the platform class com.cyderex.rtx.ws.SoapHeader.
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/** A SOAP header element: <SoapHeader id=".." name="local name" namespace=".."/>. */
public class SoapHeader {

	private final String id;
	private final QName qName;

	private SoapHeader(Element element) throws RTXException {
		String name = ParameterSupport.required(element, "name");
		this.id = ParameterSupport.attribute(element, "id", name);
		this.qName = new QName(name, Namespace.get(ParameterSupport.attribute(element, "namespace", "")));
	}

	public static SoapHeader createNew(Element element, AbstractService owner) throws RTXException {
		return new SoapHeader(element);
	}

	public String getId() {
		return id;
	}

	public QName getQName() {
		return qName;
	}
}
