// Stand-in for the platform class com.cyderex.rtx.ws.FormDataParameter.
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/** A multipart form-data part: <Parameter id=".." name="part name" type="FILE|STRING"/>. */
public class FormDataParameter {

	public enum FormDataParameterType {
		FILE, STRING
	}

	private final String id;
	private final String name;
	private final FormDataParameterType type;

	private FormDataParameter(Element element) throws RTXException {
		this.name = ParameterSupport.required(element, "name");
		this.id = ParameterSupport.attribute(element, "id", name);
		this.type = FormDataParameterType.valueOf(ParameterSupport.attribute(element, "type", "STRING").toUpperCase());
	}

	public static FormDataParameter createNew(Element element, AbstractService owner) throws RTXException {
		return new FormDataParameter(element);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public FormDataParameterType getType() {
		return type;
	}
}
