// Stand-in for the platform class com.cyderex.xsd.xml.XmlDocumentReader.
package com.cyderex.xsd.xml;

import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentTree;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads the leaf values of an instance of a schema element (elements matched by local name).
 * Repeating leaves and leaves under a repeating element give an Object[] (a missing leaf keeps
 * its slot as null); others give the first value or null. Binary leaves give a ByteArrayBinaryObject.
 */
public class XmlDocumentReader {

	private final DocumentTree tree;

	public XmlDocumentReader(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.tree = new DocumentTree(element, schemas);
	}

	public List<DocumentNode> getNodes() {
		return tree.nodes;
	}

	public Object getNodeValue(Branch branch, DocumentNode node) throws Exception {
		Element root = branch instanceof Document ? ((Document) branch).getRootElement() : (Element) branch;
		List<Element> current = new ArrayList<Element>();
		current.add(root);
		String[] steps = node.getId().split("\\.");
		for (String step : steps) {
			List<Element> next = new ArrayList<Element>();
			for (Element e : current) {
				List<Element> kids = new ArrayList<Element>();
				if (e != null) {
					for (Object o : e.elements()) {
						if (step.equals(((Element) o).getName())) {
							kids.add((Element) o);
						}
					}
				}
				if (kids.isEmpty()) {
					next.add(null);
				} else {
					next.addAll(kids);
				}
			}
			current = next;
		}
		List<Object> values = new ArrayList<Object>();
		for (Element e : current) {
			values.add(e == null ? null : value(e, node));
		}
		if (node.isMaxCardMany() || node.getInfo().isParentIndexed()) {
			return values.size() == 1 && values.get(0) == null ? new Object[0] : values.toArray();
		}
		return values.get(0);
	}

	public Map<DocumentNode, Object> getNodeValues(Document document) throws Exception {
		Map<DocumentNode, Object> result = new LinkedHashMap<DocumentNode, Object>();
		for (DocumentNode node : tree.nodes) {
			Object value = getNodeValue(document, node);
			if (value != null) {
				result.put(node, value);
			}
		}
		return result;
	}

	private static Object value(Element e, DocumentNode node) throws Exception {
		XsdBaseType type = node.getType();
		if (type == XsdBaseType.ANYTYPE) {
			return DocumentHelper.createDocument(e.createCopy());
		}
		if (Binaries.isBinaryType(type)) {
			return new ByteArrayBinaryObject(node.getLabel(), Binaries.getBytes(e.getText(), type));
		}
		return XsdBaseTypeConverters.toJavaValue(type, e.getText());
	}
}
