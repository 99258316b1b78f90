// Stand-in for the platform class com.cyderex.xsd.json.JsonDocumentReader.
package com.cyderex.xsd.json;

import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentTree;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * Reads the leaf values of the JSON form of a schema element, wrapped ({"<name>": {...}}) or not.
 * Repeating leaves and leaves under an array give an Object[]; others the first value or null.
 */
public class JsonDocumentReader {

	private final DocumentTree tree;

	public JsonDocumentReader(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.tree = new DocumentTree(element, schemas);
	}

	public List<DocumentNode> getNodes() {
		return tree.nodes;
	}

	public Object getNodeValue(JsonNode json, DocumentNode node) throws Exception {
		if (json != null && json.size() == 1 && json.get(tree.root.name) != null && json.get(tree.root.name).isObject()) {
			json = json.get(tree.root.name);
		}
		List<JsonNode> current = new ArrayList<JsonNode>();
		current.add(json);
		for (String step : node.getId().split("\\.")) {
			List<JsonNode> next = new ArrayList<JsonNode>();
			for (JsonNode n : current) {
				JsonNode field = n == null ? null : n.get(step);
				if (field != null && field.isArray()) {
					for (JsonNode item : field) {
						next.add(item);
					}
				} else {
					next.add(field);
				}
			}
			current = next;
		}
		List<Object> values = new ArrayList<Object>();
		for (JsonNode n : current) {
			values.add(value(n, node));
		}
		if (node.isMaxCardMany() || node.getInfo().isParentIndexed()) {
			return values.size() == 1 && values.get(0) == null ? new Object[0] : values.toArray();
		}
		return values.isEmpty() ? null : values.get(0);
	}

	/** The values of the nodes, keyed by node id (nodes without a value are left out). */
	public Map<String, Object> getNodeValues(JsonNode json) throws Exception {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (DocumentNode node : tree.nodes) {
			Object value = getNodeValue(json, node);
			if (value != null) {
				result.put(node.getId(), value);
			}
		}
		return result;
	}

	private static Object value(JsonNode n, DocumentNode node) throws Exception {
		XsdBaseType type = node.getType();
		if (n == null || n.isNull() || type == XsdBaseType.ANYTYPE) {
			return n == null || n.isNull() ? null : n;
		}
		if (Binaries.isBinaryType(type)) {
			return new ByteArrayBinaryObject(node.getLabel(), Binaries.getBytes(n.asText(), type));
		}
		return JsonDocumentUtils.toValue(n, type);
	}
}
