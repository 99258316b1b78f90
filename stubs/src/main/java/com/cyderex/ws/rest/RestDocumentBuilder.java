// Stand-in for the platform class com.cyderex.ws.rest.RestDocumentBuilder.
package com.cyderex.ws.rest;

import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.dom4j.Document;
import org.dom4j.Element;

/** REST error documents: XML <error><cause/><detail/></error>, JSON {"cause":..,"exception":..,"detail":{..}}. */
public class RestDocumentBuilder {

	public static Element addError(Document doc) {
		return doc.addElement("error");
	}

	public static void addErrorCause(Element error, String message, Exception exception) {
		error.addElement("cause").setText(cause(message, exception));
		if (exception != null) {
			error.addElement("exception").setText(exception.getClass().getName());
		}
	}

	public static Element addErrorDetail(Element error, Object detail) {
		Element element = error.addElement("detail");
		SoapDocumentBuilder.addContent(element, detail);
		return element;
	}

	public static ObjectNode createJsonError() {
		return JsonNodeFactory.instance.objectNode();
	}

	public static void addErrorCause(ObjectNode error, String message, Exception exception) {
		error.put("cause", cause(message, exception));
		if (exception != null) {
			error.put("exception", exception.getClass().getName());
		}
	}

	public static ObjectNode addErrorDetail(ObjectNode error, Object detail) {
		ObjectNode node = error.putObject("detail");
		if (detail != null) {
			node.put("message", detail.toString());
		}
		return node;
	}

	private static String cause(String message, Exception exception) {
		if (message != null) {
			return message;
		}
		return exception != null ? String.valueOf(exception.getMessage()) : "";
	}
}
