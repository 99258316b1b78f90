// Stand-in for the platform interface com.cyderex.json.objects.IJsonValueProperty.
package com.cyderex.json.objects;

/** A simple property: its value, its model type name, and a setter from JSON text. */
public interface IJsonValueProperty extends IJsonProperty {

	Object getValue() throws Exception;

	String getType();

	void setValue(String value) throws Exception;
}
