// Stand-in helper: the id and name the classes, attributes and roles of a domain model share.
package com.cyderex.data.model;

public abstract class NamedElement {
	private final String id;
	private final String name;

	NamedElement(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNameAndId() {
		return name + "[" + id + "]";
	}

	@Override
	public String toString() {
		return getNameAndId();
	}
}
