// Stand-in for the platform class com.cyderex.rtx.xsd.XsdProvider.
package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.ws.commons.schema.ValidationEventHandler;
import org.xml.sax.InputSource;

/** One XML Schema file of the application (with what it includes or imports), read by Apache XmlSchema. */
public class XsdProvider {

	private final String id;

	private final XmlSchemaCollection schemas;

	private final XmlSchema schema;

	public XsdProvider(String id, File file) throws Exception {
		this.id = id;
		org.apache.ws.commons.schema.XmlSchemaCollection collection = new org.apache.ws.commons.schema.XmlSchemaCollection();
		collection.setBaseUri(file.getParentFile().toURI().toString());
		InputStream in = new FileInputStream(file);
		try {
			InputSource source = new InputSource(in);
			source.setSystemId(file.toURI().toString());
			this.schema = (XmlSchema) XmlSchemaObject.wrap(collection.read(source, new ValidationEventHandler()));
		} finally {
			in.close();
		}
		this.schemas = new XmlSchemaCollection(collection);
	}

	public String getId() {
		return id;
	}

	public XmlSchemaCollection getXmlSchemas() {
		return schemas;
	}

	/** The schema the object belongs to: the schema of its namespace, else the provider's own. */
	public XmlSchema getXmlSchema(XmlSchemaObject object) {
		javax.xml.namespace.QName name = object == null ? null
				: object.getTarget() instanceof org.apache.ws.commons.schema.XmlSchemaElement ? ((org.apache.ws.commons.schema.XmlSchemaElement) object
						.getTarget()).getQName()
						: null;
		if (name != null) {
			for (org.apache.ws.commons.schema.XmlSchema s : schemas.getTarget().getXmlSchemas()) {
				if (name.getNamespaceURI().equals(s.getTargetNamespace() == null ? "" : s.getTargetNamespace())
						&& s.getElementByName(name) != null) {
					return (XmlSchema) XmlSchemaObject.wrap(s);
				}
			}
		}
		return schema;
	}

	/** Finds the provider's global elements by local name (added by H for 007_ws body parameters). */
	public XmlSchemaObjectProvider getXmlSchemaObjectProvider() {
		return new XmlSchemaObjectProvider();
	}

	public class XmlSchemaObjectProvider {
		public XmlSchemaObject getXmlSchemaObject(String name) {
			for (org.apache.ws.commons.schema.XmlSchema s : schemas.getTarget().getXmlSchemas()) {
				if (s.getElementByName(name) != null) {
					return XmlSchemaObject.wrap(s.getElementByName(name));
				}
			}
			return null;
		}
	}
}
