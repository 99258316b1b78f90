// Stand-in for the platform interface com.cyderex.xsd.objects.IXsdObject.
package com.cyderex.xsd.objects;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.util.List;

/** An object mapped to a schema element: its properties by mapping name, its schema, and persistence. */
public interface IXsdObject {

	List<IXsdProperty> getProperties() throws Exception;

	IXsdProperty getProperty(String name) throws Exception;

	XmlSchemaObject getXmlSchemaObject();

	XmlSchema getXmlSchema();

	XmlSchemaCollection getXmlSchemaCollection();

	void save() throws Exception;

	Object getPersistentBean() throws Exception;
}
