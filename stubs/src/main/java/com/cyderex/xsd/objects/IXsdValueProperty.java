// Stand-in for the platform interface com.cyderex.xsd.objects.IXsdValueProperty.
package com.cyderex.xsd.objects;

/** A simple-typed property: its Java value, and a setter taking the text (or value) read from a document. */
public interface IXsdValueProperty extends IXsdProperty {

	Object getValue() throws Exception;

	void setValue(Object value) throws Exception;
}
