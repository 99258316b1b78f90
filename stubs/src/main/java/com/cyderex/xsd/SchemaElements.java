// Helper of the stand-in XSD digesters (com.cyderex.xsd.xml/json.digesters): walks Apache XmlSchema elements.
package com.cyderex.xsd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;

public final class SchemaElements {

	private SchemaElements() {
	}

	/** The element itself, or the global element it refers to. */
	public static XmlSchemaElement resolve(XmlSchemaElement element, XmlSchemaCollection schemas) {
		if (element.getRefName() != null && schemas != null) {
			XmlSchemaElement global = schemas.getElementByQName(element.getRefName());
			if (global != null) {
				return global;
			}
		}
		return element;
	}

	public static XmlSchemaType type(XmlSchemaElement element, XmlSchemaCollection schemas) {
		XmlSchemaElement e = resolve(element, schemas);
		if (e.getSchemaType() != null) {
			return e.getSchemaType();
		}
		return e.getSchemaTypeName() == null || schemas == null ? null : schemas.getTypeByQName(e.getSchemaTypeName());
	}

	/** The built-in type of a simple-typed element; ANYTYPE for complex or untyped elements. */
	public static XsdBaseType baseType(XmlSchemaElement element, XmlSchemaCollection schemas) {
		XmlSchemaType type = type(element, schemas);
		return type instanceof XmlSchemaSimpleType ? XsdBaseType.get(type, schemas) : XsdBaseType.ANYTYPE;
	}

	/** The built-in type of an attribute; STRING when untyped. */
	public static XsdBaseType baseType(XmlSchemaAttribute attribute, XmlSchemaCollection schemas) {
		QName name = attribute.getSchemaTypeName();
		return XsdBaseType.get(attribute.getSchemaType() != null || name == null || schemas == null ? attribute.getSchemaType()
				: schemas.getTypeByQName(name), schemas);
	}

	/** The attributes of a complex-typed element's type. */
	public static List<XmlSchemaAttribute> attributes(XmlSchemaElement element, XmlSchemaCollection schemas) {
		List<XmlSchemaAttribute> result = new ArrayList<XmlSchemaAttribute>();
		XmlSchemaType type = type(element, schemas);
		if (type instanceof XmlSchemaComplexType) {
			for (Iterator<?> i = ((XmlSchemaComplexType) type).getAttributes().getIterator(); i.hasNext();) {
				Object a = i.next();
				if (a instanceof XmlSchemaAttribute) {
					result.add((XmlSchemaAttribute) a);
				}
			}
		}
		return result;
	}

	public static QName qName(XmlSchemaElement element, XmlSchemaCollection schemas) {
		XmlSchemaElement e = resolve(element, schemas);
		return e.getQName() != null ? e.getQName() : new QName("", e.getName());
	}

	/** The child elements of a complex-typed element in schema order (base type first for extensions). */
	public static List<XmlSchemaElement> children(XmlSchemaElement element, XmlSchemaCollection schemas) {
		List<XmlSchemaElement> result = new ArrayList<XmlSchemaElement>();
		XmlSchemaType type = type(element, schemas);
		for (int depth = 0; type instanceof XmlSchemaComplexType && depth < 32; depth++) {
			XmlSchemaComplexType complex = (XmlSchemaComplexType) type;
			List<XmlSchemaElement> own = new ArrayList<XmlSchemaElement>();
			type = null;
			if (complex.getContentModel() != null
					&& complex.getContentModel().getContent() instanceof XmlSchemaComplexContentExtension) {
				XmlSchemaComplexContentExtension ext = (XmlSchemaComplexContentExtension) complex.getContentModel().getContent();
				collect(ext.getParticle(), own);
				type = schemas == null ? null : schemas.getTypeByQName(ext.getBaseTypeName());
			} else {
				collect(complex.getParticle(), own);
			}
			result.addAll(0, own);
		}
		return result;
	}

	private static void collect(XmlSchemaParticle particle, List<XmlSchemaElement> into) {
		if (particle instanceof XmlSchemaElement) {
			into.add((XmlSchemaElement) particle);
		} else if (particle instanceof XmlSchemaGroupBase) {
			for (int i = 0; i < ((XmlSchemaGroupBase) particle).getItems().getCount(); i++) {
				XmlSchemaObject item = ((XmlSchemaGroupBase) particle).getItems().getItem(i);
				if (item instanceof XmlSchemaParticle) {
					collect((XmlSchemaParticle) item, into);
				}
			}
		}
	}
}
