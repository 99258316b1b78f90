// Stand-in for the platform class com.cyderex.xsd.json.digesters.JsonDocumentDigester.
package com.cyderex.xsd.json.digesters;

import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads a JSON object into an XSD-mapped object: each field sets the property of that mapping name (its
 * text for value properties; new nested objects, read the same way, for object properties). Nested
 * objects are saved first, then the object, then the links. Returns the saved bean.
 */
public class JsonDocumentDigester {

	private final JsonNode json;
	private final IXsdObject object;

	public JsonDocumentDigester(JsonNode json, IXsdObject object) {
		this.json = json;
		this.object = object;
	}

	public Object digest() throws Exception {
		return digest(json, object);
	}

	private static Object digest(JsonNode json, IXsdObject object) throws Exception {
		Set<IXsdObjectProperty> linked = new LinkedHashSet<IXsdObjectProperty>();
		for (Iterator<Map.Entry<String, JsonNode>> i = json.fields(); i.hasNext();) {
			Map.Entry<String, JsonNode> field = i.next();
			IXsdProperty property = object.getProperty(field.getKey());
			JsonNode value = field.getValue();
			if (property instanceof IXsdValueProperty) {
				((IXsdValueProperty) property).setValue(value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString());
			} else if (property instanceof IXsdObjectProperty && !value.isNull()) {
				IXsdObjectProperty role = (IXsdObjectProperty) property;
				for (JsonNode item : value.isArray() ? value : Collections.singletonList(value)) {
					digest(item, role.createObject());
				}
				linked.add(role);
			}
		}
		object.save();
		for (IXsdObjectProperty role : linked) {
			role.save();
		}
		return object.getPersistentBean();
	}
}
