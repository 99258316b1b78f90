// Stand-in for the platform class com.cyderex.json.digesters.JsonObjectDigester.
package com.cyderex.json.digesters;

import com.cyderex.json.JsonAssociationRoleNode;
import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonObjectProperty;
import com.cyderex.json.objects.IJsonProperty;
import com.cyderex.json.objects.IJsonValueProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Writes objects as a JSON array: per object, the value properties whose id is among the attribute ids
 * (all when none are given), then one field per role node holding the target object(s), recursively.
 */
public class JsonObjectDigester {

	private final List<IJsonObject> objects;
	private final Set<String> attributeIds;
	private final List<JsonAssociationRoleNode> nodes;

	public JsonObjectDigester(List<IJsonObject> objects, Set<String> attributeIds, List<JsonAssociationRoleNode> nodes) {
		this.objects = objects;
		this.attributeIds = attributeIds;
		this.nodes = nodes;
	}

	public Object digest() throws Exception {
		ArrayNode array = JsonNodeFactory.instance.arrayNode();
		for (IJsonObject object : objects) {
			array.add(digest(object, attributeIds, nodes));
		}
		return array;
	}

	private ObjectNode digest(IJsonObject object, Set<String> attributes, Collection<JsonAssociationRoleNode> roleNodes)
			throws Exception {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		for (IJsonProperty property : object.getProperties()) {
			if (property instanceof IJsonValueProperty && (attributes.isEmpty() || attributes.contains(property.getId()))) {
				putSimpleValue(node, (IJsonValueProperty) property);
			}
		}
		for (JsonAssociationRoleNode roleNode : roleNodes) {
			IJsonObjectProperty role = findRole(object, roleNode.getRoleId());
			if (role == null) {
				continue;
			}
			if (role.isCollection()) {
				ArrayNode targets = node.putArray(roleNode.getNodeName());
				for (IJsonObject target : role.getTargetJsonObjects()) {
					targets.add(digest(target, roleNode.getAttributesToShow(), roleNode.getChildren()));
				}
			} else {
				IJsonObject target = role.getTargetJsonObject();
				if (target == null) {
					node.putNull(roleNode.getNodeName());
				} else {
					node.set(roleNode.getNodeName(), digest(target, roleNode.getAttributesToShow(), roleNode.getChildren()));
				}
			}
		}
		return node;
	}

	static IJsonObjectProperty findRole(IJsonObject object, String roleId) throws Exception {
		for (IJsonProperty property : object.getProperties()) {
			if (property instanceof IJsonObjectProperty && roleId.equals(property.getId())) {
				return (IJsonObjectProperty) property;
			}
		}
		return null;
	}

	/** Writes one simple value as text; subclasses write typed values. */
	protected void putSimpleValue(ObjectNode node, IJsonValueProperty property) throws Exception {
		Object value = property.getValue();
		node.put(property.getMappingName(), value == null ? null : value.toString());
	}

}
