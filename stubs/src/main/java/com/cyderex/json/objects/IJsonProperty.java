// Stand-in for the platform interface com.cyderex.json.objects.IJsonProperty.
package com.cyderex.json.objects;

/** A property of a JSON-mapped object: the model id of the part and its JSON field name. */
public interface IJsonProperty {

	String getId();

	String getMappingName();
}
