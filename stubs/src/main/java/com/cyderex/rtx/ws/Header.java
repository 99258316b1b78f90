// Stand-in for the platform class com.cyderex.rtx.ws.Header.
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;

import org.dom4j.Element;

/** An HTTP header: descriptor <Header id=".." name=".." default=".."/>; the id is the request-scope key of its value. */
public class Header {

	private final String id;
	private final String name;
	private final String defaultValue;

	public Header(Element element) throws RTXException {
		this.name = ParameterSupport.required(element, "name");
		this.id = ParameterSupport.attribute(element, "id", name);
		this.defaultValue = element.attributeValue("default");
	}

	public Header(String name, String defaultValue) {
		this.id = name;
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
