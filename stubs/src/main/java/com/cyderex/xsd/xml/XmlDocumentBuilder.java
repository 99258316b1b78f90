// Stand-in for the platform class com.cyderex.xsd.xml.XmlDocumentBuilder.
package com.cyderex.xsd.xml;

import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentTree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Builds an instance of a schema element from node values. A leaf under a repeating element takes
 * an array, one value per repetition; a repeating leaf takes all its values; unset leaves are left out.
 */
public class XmlDocumentBuilder {

	private final DocumentTree tree;
	private final Map<DocumentNode, Object> values = new HashMap<DocumentNode, Object>();

	public XmlDocumentBuilder(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.tree = new DocumentTree(element, schemas);
	}

	public List<DocumentNode> getNodes() {
		return tree.nodes;
	}

	public void setNodeValue(DocumentNode node, Object value) {
		values.put(node, value);
	}

	public Document build() throws Exception {
		Document doc = DocumentHelper.createDocument();
		fill(doc.addElement(qName(tree.root)), tree.root, -1);
		return doc;
	}

	private void fill(Element parent, DocumentTree.Item item, int index) throws Exception {
		for (DocumentTree.Item child : item.children) {
			if (child.node != null) {
				if (!values.containsKey(child.node)) {
					continue;
				}
				Object value = values.get(child.node);
				Object[] list = child.node.isMaxCardMany() ? DocumentTree.asArray(value) : new Object[] { DocumentTree.pick(value, index) };
				for (Object v : list) {
					if (v != null) {
						addLeaf(parent, child, v);
					}
				}
			} else if (child.many) {
				int count = DocumentTree.count(child, values);
				for (int k = 0; k < count; k++) {
					fill(parent.addElement(qName(child)), child, k);
				}
			} else {
				Element e = parent.addElement(qName(child));
				fill(e, child, index);
				if (e.elements().isEmpty()) {
					parent.remove(e);
				}
			}
		}
	}

	private void addLeaf(Element parent, DocumentTree.Item child, Object value) throws Exception {
		XsdBaseType type = child.node.getType();
		if (value instanceof Document) {
			value = ((Document) value).getRootElement();
		}
		if (value instanceof Element) {
			parent.add(Utils.createCopy((Element) value, qName(child)));
		} else {
			parent.addElement(qName(child)).setText(XsdBaseTypeConverters.toStringValue(type, value));
		}
	}

	private static QName qName(DocumentTree.Item item) {
		return DocumentHelper.createQName(item.name, DocumentHelper.createNamespace("", item.namespaceURI));
	}
}
