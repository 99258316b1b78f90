// Stand-in for the platform interface com.cyderex.xsd.objects.IXsdObjectProperty.
package com.cyderex.xsd.objects;

import java.util.List;

/** A property holding other XSD-mapped objects (one, or a collection); save() links the targets. */
public interface IXsdObjectProperty extends IXsdProperty {

	boolean isCollection();

	IXsdObject getTargetXsdObject() throws Exception;

	List<? extends IXsdObject> getTargetXsdObjects() throws Exception;

	IXsdObject createObject() throws Exception;

	void save() throws Exception;
}
