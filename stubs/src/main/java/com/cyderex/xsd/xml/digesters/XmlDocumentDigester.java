// Stand-in for the platform class com.cyderex.xsd.xml.digesters.XmlDocumentDigester.
package com.cyderex.xsd.xml.digesters;

import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.util.LinkedHashSet;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Reads an XML element into an XSD-mapped object: each attribute and child element sets the property of its local name
 * (its text for value properties; a new nested object, read the same way, for object properties). The
 * nested objects are saved first, then the object, then the links. Returns the saved bean.
 */
public class XmlDocumentDigester {

	private final Element element;
	private final IXsdObject object;

	public XmlDocumentDigester(Element element, IXsdObject object) {
		this.element = element;
		this.object = object;
	}

	public Object digest() throws Exception {
		return digest(element, object);
	}

	private static Object digest(Element element, IXsdObject object) throws Exception {
		Set<IXsdObjectProperty> linked = new LinkedHashSet<IXsdObjectProperty>();
		for (Object o : element.attributes()) {
			IXsdProperty property = object.getProperty(((Attribute) o).getName());
			if (property instanceof IXsdValueProperty) {
				((IXsdValueProperty) property).setValue(((Attribute) o).getValue());
			}
		}
		for (Object o : element.elements()) {
			Element child = (Element) o;
			IXsdProperty property = object.getProperty(child.getName());
			if (property instanceof IXsdValueProperty) {
				((IXsdValueProperty) property).setValue(child.getText());
			} else if (property instanceof IXsdObjectProperty) {
				IXsdObjectProperty role = (IXsdObjectProperty) property;
				digest(child, role.createObject());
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
