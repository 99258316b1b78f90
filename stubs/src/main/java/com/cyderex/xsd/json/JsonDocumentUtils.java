// Stand-in for the platform class com.cyderex.xsd.json.JsonDocumentUtils.
package com.cyderex.xsd.json;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentTree;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

/** Typed JSON values: XSD base types written as JSON numbers, booleans or text, and read back. */
public final class JsonDocumentUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonDocumentUtils() {
	}

	public static JsonNode parse(String text) throws Exception {
		return MAPPER.readTree(text);
	}

	public static String toString(JsonNode node) {
		return String.valueOf(node);
	}

	/**
	 * Puts the value under the name (object) or appends it (array). Arrays and collections become JSON
	 * arrays; JSON nodes are put as they are; other values are written as the base type asks.
	 */
	public static void setValue(ContainerNode<?> container, String name, XsdBaseType type, Object value) throws Exception {
		JsonNode node = toNode(type, value);
		if (container instanceof ObjectNode) {
			((ObjectNode) container).set(name, node);
		} else {
			((ArrayNode) container).add(node);
		}
	}

	static JsonNode toNode(XsdBaseType type, Object value) throws Exception {
		JsonNodeFactory f = JsonNodeFactory.instance;
		if (value instanceof JsonNode) {
			return (JsonNode) value;
		}
		if (value instanceof Object[] || value instanceof Collection) {
			ArrayNode array = f.arrayNode();
			for (Object item : DocumentTree.asArray(value)) {
				array.add(toNode(type, item));
			}
			return array;
		}
		String text = XsdBaseTypeConverters.toStringValue(type, value);
		if (text == null) {
			return f.nullNode();
		}
		if (type == null) {
			return f.textNode(text);
		}
		switch (type) {
		case BOOLEAN:
			return text.length() == 0 ? f.nullNode() : f.booleanNode(Boolean.TRUE.equals(XsdBaseTypeConverters.toJavaValue(type, text)));
		case DECIMAL: case FLOAT: case DOUBLE:
			return text.length() == 0 ? f.nullNode() : f.numberNode(new BigDecimal(text.trim()));
		case INTEGER: case NONPOSITIVEINTEGER: case NEGATIVEINTEGER: case NONNEGATIVEINTEGER: case POSITIVEINTEGER:
		case LONG: case INT: case SHORT: case BYTE: case UNSIGNEDLONG: case UNSIGNEDINT: case UNSIGNEDSHORT:
		case UNSIGNEDBYTE:
			return text.length() == 0 ? f.nullNode() : f.numberNode(new BigInteger(text.trim()));
		default:
			return f.textNode(text);
		}
	}

	/** The Java value of the named field for the base type; a nested object or array node is returned as is. */
	public static Object getValue(ObjectNode node, String name, XsdBaseType type) throws Exception {
		return toValue(node.get(name), type);
	}

	public static Object[] getValues(ArrayNode array, XsdBaseType type) throws Exception {
		Object[] values = new Object[array.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = toValue(array.get(i), type);
		}
		return values;
	}

	static Object toValue(JsonNode node, XsdBaseType type) throws Exception {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		if (node.isContainerNode()) {
			return node;
		}
		return XsdBaseTypeConverters.toJavaValue(type, node.asText());
	}

	/** Whether the node sits under a repeating element (a JSON array). */
	public static boolean isSonOfArray(DocumentNode node) {
		return node.getInfo().isParentIndexed();
	}
}
