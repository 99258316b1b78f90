// Stand-in for the platform's result header of an attribute column (com.cyderex.data.query.AttributeHeader).
package com.cyderex.data.query;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Type;

/** A column holding an attribute: id = attribute id (prefixed by the role path, '_' separated), name = property name. */
public class AttributeHeader implements ResultHeader {
	private final String id;
	private final String name;
	private final AttributeModel attribute;

	public AttributeHeader(String id, String name, AttributeModel attribute) {
		this.id = id;
		this.name = name;
		this.attribute = attribute;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return attribute == null ? Type.INTEGER : attribute.getType();
	}

	@Override
	public String toString() {
		return id;
	}
}
