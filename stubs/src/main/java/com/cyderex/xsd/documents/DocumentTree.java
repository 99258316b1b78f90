// Stand-in helper of the platform package com.cyderex.xsd.documents: the element tree of a schema element.
package com.cyderex.xsd.documents;

import com.cyderex.xsd.SchemaElements;
import com.cyderex.xsd.XsdBaseType;

import java.util.ArrayList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * The elements of a schema element (sequence, all and choice flattened; complex content
 * extensions are not followed), with a DocumentNode for each leaf.
 */
public class DocumentTree {

	public static class Item {
		public final String name;
		public final String namespaceURI;
		public final boolean many;
		public final List<Item> children = new ArrayList<Item>();
		public DocumentNode node;

		Item(String name, String namespaceURI, boolean many) {
			this.name = name;
			this.namespaceURI = namespaceURI;
			this.many = many;
		}
	}

	public final Item root;
	public final List<DocumentNode> nodes = new ArrayList<DocumentNode>();
	private final XmlSchemaCollection schemas;

	public DocumentTree(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.schemas = schemas;
		this.root = item(element, new ArrayList<String>(), false, 0);
	}

	private Item item(XmlSchemaElement element, List<String> path, boolean parentIndexed, int depth) {
		element = SchemaElements.resolve(element, schemas);
		boolean many = element.getMaxOccurs() > 1;
		Item item = new Item(element.getName(), element.getQName() == null ? "" : element.getQName().getNamespaceURI(), many);
		XmlSchemaType type = SchemaElements.type(element, schemas);
		if (type instanceof XmlSchemaComplexType && depth < 16) {
			List<String> childPath = new ArrayList<String>(path);
			if (depth > 0) {
				childPath.add(item.name);
			}
			addChildren(item, ((XmlSchemaComplexType) type).getParticle(), childPath, parentIndexed || (depth > 0 && many), depth);
		}
		if (item.children.isEmpty() && depth > 0) {
			List<String> nodePath = new ArrayList<String>(path);
			nodePath.add(item.name);
			item.node = new DocumentNode(nodePath, type == null ? XsdBaseType.ANYTYPE : XsdBaseType.get(type, schemas), many, parentIndexed);
			nodes.add(item.node);
		}
		return item;
	}

	private void addChildren(Item parent, XmlSchemaParticle particle, List<String> path, boolean indexed, int depth) {
		if (!(particle instanceof XmlSchemaGroupBase)) {
			return;
		}
		XmlSchemaGroupBase group = (XmlSchemaGroupBase) particle;
		for (int i = 0; i < group.getItems().getCount(); i++) {
			XmlSchemaObject child = group.getItems().getItem(i);
			if (child instanceof XmlSchemaElement) {
				parent.children.add(item((XmlSchemaElement) child, path, indexed, depth + 1));
			} else if (child instanceof XmlSchemaParticle) {
				addChildren(parent, (XmlSchemaParticle) child, path, indexed, depth);
			}
		}
	}

	/** A value as an array: null gives an empty array, a scalar one element. */
	public static Object[] asArray(Object value) {
		if (value == null) {
			return new Object[0];
		}
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value instanceof java.util.Collection) {
			return ((java.util.Collection<?>) value).toArray();
		}
		return new Object[] { value };
	}

	/** The value of a leaf for the index of its enclosing repeated element (-1: none). */
	public static Object pick(Object value, int index) {
		Object[] values = asArray(value);
		if (index >= 0 && (value instanceof Object[] || value instanceof java.util.Collection)) {
			return index < values.length ? values[index] : null;
		}
		return values.length > 0 ? values[0] : null;
	}

	/** How many repetitions the values of the item's leaves ask for. */
	public static int count(Item item, java.util.Map<DocumentNode, Object> values) {
		int count = 0;
		for (Item child : item.children) {
			if (child.node != null) {
				if (values.containsKey(child.node) && values.get(child.node) != null) {
					count = Math.max(count, child.node.isMaxCardMany() ? 1 : asArray(values.get(child.node)).length);
				}
			} else {
				count = Math.max(count, count(child, values));
			}
		}
		return count;
	}
}
