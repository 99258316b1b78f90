// Stand-in for the platform interface com.cyderex.json.objects.IJsonObjectProperty.
package com.cyderex.json.objects;

import java.util.List;

/** A property holding other JSON-mapped objects (one, or a collection); save() links the targets. */
public interface IJsonObjectProperty extends IJsonProperty {

	boolean isCollection();

	IJsonObject getTargetJsonObject() throws Exception;

	List<? extends IJsonObject> getTargetJsonObjects() throws Exception;

	IJsonObject createObject() throws Exception;

	void save() throws Exception;
}
