// Stand-in for the platform class com.cyderex.xsd.json.digesters.XsdObjectDigester.
package com.cyderex.xsd.json.digesters;

import com.cyderex.xsd.SchemaElements;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * Writes an XSD-mapped object as a JSON object shaped by its schema element: one field per attribute and per
 * child element of the element's type (local name), typed by the element's simple type; nested objects for complex
 * children, arrays for collections.
 */
public class XsdObjectDigester {

	private final IXsdObject object;

	public XsdObjectDigester(IXsdObject object, boolean validate) {
		this.object = object;
	}

	public JsonNode digest() throws Exception {
		XmlSchemaCollection schemas = object.getXmlSchemaCollection().getTarget();
		return digest(object, (XmlSchemaElement) object.getXmlSchemaObject().getTarget(), schemas);
	}

	private static ObjectNode digest(IXsdObject source, XmlSchemaElement element, XmlSchemaCollection schemas)
			throws Exception {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		for (XmlSchemaAttribute attribute : SchemaElements.attributes(element, schemas)) {
			IXsdProperty property = source.getProperty(attribute.getName());
			Object value = property instanceof IXsdValueProperty ? ((IXsdValueProperty) property).getValue() : null;
			if (value != null) {
				JsonDocumentUtils.setValue(node, attribute.getName(), SchemaElements.baseType(attribute, schemas), value);
			}
		}
		for (XmlSchemaElement child : SchemaElements.children(element, schemas)) {
			String name = SchemaElements.qName(child, schemas).getLocalPart();
			IXsdProperty property = source.getProperty(name);
			if (property instanceof IXsdValueProperty) {
				Object value = ((IXsdValueProperty) property).getValue();
				if (value != null) {
					JsonDocumentUtils.setValue(node, name, SchemaElements.baseType(child, schemas), value);
				}
			} else if (property instanceof IXsdObjectProperty) {
				IXsdObjectProperty role = (IXsdObjectProperty) property;
				XmlSchemaElement nested = SchemaElements.resolve(child, schemas);
				if (role.isCollection()) {
					ArrayNode array = node.putArray(name);
					for (IXsdObject target : role.getTargetXsdObjects()) {
						array.add(digest(target, nested, schemas));
					}
				} else if (role.getTargetXsdObject() != null) {
					node.set(name, digest(role.getTargetXsdObject(), nested, schemas));
				}
			}
		}
		return node;
	}
}
