// Stand-in for the platform class com.cyderex.rtx.model.RoleModel.
package com.cyderex.rtx.model;

/** A user role (group) of the application model: model.xml {@code <RoleModel id="..." name="..."/>}. */
public class RoleModel {
	private final String name;

	public RoleModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
