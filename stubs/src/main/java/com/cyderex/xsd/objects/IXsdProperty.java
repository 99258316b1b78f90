// Stand-in for the platform interface com.cyderex.xsd.objects.IXsdProperty.
package com.cyderex.xsd.objects;

import com.cyderex.xsd.XsdPath;

/** A property of an XSD-mapped object, named by the local name of the schema element it maps to. */
public interface IXsdProperty {

	String getMappingName();

	XsdPath getXsdPath();
}
