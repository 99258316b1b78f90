// Stand-in for the platform class com.cyderex.xsd.json.JsonDocumentBuilder.
package com.cyderex.xsd.json;

import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentTree;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * Builds the JSON form of a (complex) schema element from node values: the object of its content,
 * {"child": .., "repeated": [..]}. As an array item with no value set, build() gives null.
 */
public class JsonDocumentBuilder {

	private final DocumentTree tree;
	private final boolean arrayItem;
	private final Map<DocumentNode, Object> values = new HashMap<DocumentNode, Object>();

	public JsonDocumentBuilder(XmlSchemaElement element, XmlSchemaCollection schemas, boolean arrayItem, long minOccurs) {
		this.tree = new DocumentTree(element, schemas);
		this.arrayItem = arrayItem;
	}

	public List<DocumentNode> getNodes() {
		return tree.nodes;
	}

	public void setNodeValue(DocumentNode node, Object value) {
		values.put(node, value);
	}

	public JsonNode build() throws Exception {
		if (arrayItem && values.isEmpty()) {
			return null;
		}
		ObjectNode content = JsonNodeFactory.instance.objectNode();
		fill(content, tree.root, -1);
		return content;
	}

	private void fill(ObjectNode parent, DocumentTree.Item item, int index) throws Exception {
		for (DocumentTree.Item child : item.children) {
			if (child.node != null) {
				if (!values.containsKey(child.node)) {
					continue;
				}
				Object value = values.get(child.node);
				if (child.node.isMaxCardMany()) {
					ArrayNode array = parent.putArray(child.name);
					for (Object v : DocumentTree.asArray(value)) {
						JsonDocumentUtils.setValue(array, "", child.node.getType(), v);
					}
				} else {
					JsonDocumentUtils.setValue(parent, child.name, child.node.getType(), DocumentTree.pick(value, index));
				}
			} else if (child.many) {
				int count = DocumentTree.count(child, values);
				ArrayNode array = count > 0 ? parent.putArray(child.name) : null;
				for (int k = 0; k < count; k++) {
					fill(array.addObject(), child, k);
				}
			} else {
				ObjectNode object = JsonNodeFactory.instance.objectNode();
				fill(object, child, index);
				if (object.size() > 0) {
					parent.set(child.name, object);
				}
			}
		}
	}
}
