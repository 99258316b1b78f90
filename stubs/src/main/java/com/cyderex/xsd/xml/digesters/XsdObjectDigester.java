// Stand-in for the platform class com.cyderex.xsd.xml.digesters.XsdObjectDigester.
package com.cyderex.xsd.xml.digesters;

import com.cyderex.xsd.SchemaElements;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentTree;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Writes an XSD-mapped object as an XML document shaped by its schema element: each attribute of the element's
 * type from the property of that name, then for each child element of
 * the element's type, in schema order, the property of that name gives the text (simple types) or the
 * nested object(s) (complex types). Optionally validates the document against the object's schema.
 */
public class XsdObjectDigester {

	private final IXsdObject object;
	private final boolean validate;
	private QName rootElement;

	public XsdObjectDigester(IXsdObject object, boolean validate) {
		this.object = object;
		this.validate = validate;
	}

	public void setRootElement(QName rootElement) {
		this.rootElement = rootElement;
	}

	public Document digest() throws Exception {
		XmlSchemaCollection schemas = object.getXmlSchemaCollection().getTarget();
		XmlSchemaElement element = (XmlSchemaElement) object.getXmlSchemaObject().getTarget();
		QName name = rootElement != null ? rootElement : SchemaElements.qName(element, schemas);
		Document doc = DocumentHelper.createDocument();
		fill(add(doc, name), object, element, schemas);
		if (validate) {
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
					.newSchema(new DOMSource(object.getXmlSchema().getTarget().getSchemaDocument())).newValidator()
					.validate(new StreamSource(new StringReader(doc.asXML())));
		}
		return doc;
	}

	static void fill(Element target, IXsdObject source, XmlSchemaElement element, XmlSchemaCollection schemas)
			throws Exception {
		for (XmlSchemaAttribute attribute : SchemaElements.attributes(element, schemas)) {
			IXsdProperty property = source.getProperty(attribute.getName());
			String text = property instanceof IXsdValueProperty ? XsdBaseTypeConverters.toStringValue(
					SchemaElements.baseType(attribute, schemas), ((IXsdValueProperty) property).getValue()) : null;
			if (text != null) {
				target.addAttribute(attribute.getName(), text);
			}
		}
		for (XmlSchemaElement child : SchemaElements.children(element, schemas)) {
			QName childName = SchemaElements.qName(child, schemas);
			IXsdProperty property = source.getProperty(childName.getLocalPart());
			if (property instanceof IXsdValueProperty) {
				Object value = ((IXsdValueProperty) property).getValue();
				for (Object item : DocumentTree.asArray(value)) {
					String text = XsdBaseTypeConverters.toStringValue(SchemaElements.baseType(child, schemas), item);
					if (text != null) {
						add(target, childName).setText(text);
					}
				}
			} else if (property instanceof IXsdObjectProperty) {
				IXsdObjectProperty role = (IXsdObjectProperty) property;
				List<IXsdObject> targets = new ArrayList<IXsdObject>();
				if (role.isCollection()) {
					targets.addAll(role.getTargetXsdObjects());
				} else if (role.getTargetXsdObject() != null) {
					targets.add(role.getTargetXsdObject());
				}
				for (IXsdObject nested : targets) {
					fill(add(target, childName), nested, SchemaElements.resolve(child, schemas), schemas);
				}
			}
		}
	}

	private static Element add(Branch parent, QName name) {
		return parent.addElement(DocumentHelper.createQName(name.getLocalPart(), Namespace.get(name.getNamespaceURI())));
	}
}
