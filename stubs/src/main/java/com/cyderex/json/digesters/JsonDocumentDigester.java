// Stand-in for the platform class com.cyderex.json.digesters.JsonDocumentDigester.
package com.cyderex.json.digesters;

import com.cyderex.json.JsonAssociationRoleNode;
import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonObjectProperty;
import com.cyderex.json.objects.IJsonProperty;
import com.cyderex.json.objects.IJsonValueProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads one JSON object into a JSON-mapped object and saves it. With key attributes, an existing object
 * with the same key values is looked up first and updated. Role nodes create (and save) their targets,
 * which are then linked to the object. Returns the saved bean.
 */
public class JsonDocumentDigester {

	private final JsonNode json;
	private final IJsonObject target;
	private final List<JsonAssociationRoleNode> nodes;
	private final Set<String> attributeIds;
	private final Set<String> keyAttributeIds;

	public JsonDocumentDigester(JsonNode json, IJsonObject target, List<JsonAssociationRoleNode> nodes,
			Set<String> attributeIds, Set<String> keyAttributeIds) {
		this.json = json;
		this.target = target;
		this.nodes = nodes;
		this.attributeIds = attributeIds;
		this.keyAttributeIds = keyAttributeIds;
	}

	public Object digest() throws Exception {
		return digest(json, target, nodes, attributeIds, keyAttributeIds);
	}

	private static Object digest(JsonNode json, IJsonObject object, Collection<JsonAssociationRoleNode> roleNodes,
			Set<String> attributes, Set<String> keys) throws Exception {
		if (!keys.isEmpty()) {
			Map<String, Object> keyValues = new LinkedHashMap<String, Object>();
			for (IJsonProperty property : object.getProperties()) {
				if (property instanceof IJsonValueProperty && keys.contains(property.getId())) {
					JsonNode value = json.get(property.getMappingName());
					if (value != null && !value.isNull()) {
						keyValues.put(property.getId(), value.isNumber() ? value.numberValue() : value.asText());
					}
				}
			}
			if (keyValues.size() == keys.size()) {
				List<Object> found = object.getObjectsByKeyValues(keyValues);
				if (!found.isEmpty()) {
					object.setEntityObject(found.get(0));
				}
			}
		}
		for (IJsonProperty property : object.getProperties()) {
			if (!(property instanceof IJsonValueProperty) || !json.has(property.getMappingName())
					|| (!attributes.isEmpty() && !attributes.contains(property.getId()))) {
				continue;
			}
			JsonNode value = json.get(property.getMappingName());
			((IJsonValueProperty) property).setValue(value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString());
		}
		List<IJsonObjectProperty> linked = new ArrayList<IJsonObjectProperty>();
		for (JsonAssociationRoleNode roleNode : roleNodes) {
			IJsonObjectProperty role = JsonObjectDigester.findRole(object, roleNode.getRoleId());
			JsonNode value = json.get(roleNode.getNodeName());
			if (role == null || value == null || value.isNull()) {
				continue;
			}
			for (JsonNode item : value.isArray() ? value : java.util.Collections.singletonList(value)) {
				digest(item, role.createObject(), roleNode.getChildren(), roleNode.getAttributesToShow(),
						roleNode.getKeyAttributes());
			}
			linked.add(role);
		}
		object.save();
		for (IJsonObjectProperty role : linked) {
			role.save();
		}
		return object.getPersistentBean();
	}
}
