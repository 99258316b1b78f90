// Stand-in for the platform class com.cyderex.rtx.ws.QueryStringParameter.
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.xsd.XsdBaseType;

import org.dom4j.Element;

/** A query-string parameter: <Parameter id=".." name=".." type="xsd type" default=".."/>. */
public class QueryStringParameter {

	private final String id;
	private final String name;
	private final XsdBaseType xsdBaseType;
	private final String defaultValue;

	private QueryStringParameter(Element element) throws RTXException {
		this.name = ParameterSupport.required(element, "name");
		this.id = ParameterSupport.attribute(element, "id", name);
		this.xsdBaseType = ParameterSupport.type(element);
		this.defaultValue = element.attributeValue("default");
	}

	public static QueryStringParameter createNew(Element element, AbstractService owner) throws RTXException {
		return new QueryStringParameter(element);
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

	public XsdBaseType getXsdBaseType() {
		return xsdBaseType;
	}

	@Override
	public String toString() {
		return "QueryStringParameter[" + id + ", " + name + "]";
	}
}
