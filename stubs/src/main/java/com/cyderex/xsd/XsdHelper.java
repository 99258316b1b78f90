// Stand-in for the platform class com.cyderex.xsd.XsdHelper.
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;

public final class XsdHelper {

	private XsdHelper() {
	}

	/** The type of an element or attribute (its inline type, or the named one looked up in schemas). */
	public static XmlSchemaType getSchemaType(XmlSchemaObject object, XmlSchemaCollection schemas) {
		org.apache.ws.commons.schema.XmlSchemaType type = null;
		QName typeName = null;
		if (object instanceof XmlSchemaElement) {
			org.apache.ws.commons.schema.XmlSchemaElement e = ((XmlSchemaElement) object).getTarget();
			type = e.getSchemaType();
			typeName = e.getSchemaTypeName();
		} else if (object instanceof XmlSchemaAttribute) {
			org.apache.ws.commons.schema.XmlSchemaAttribute a = ((XmlSchemaAttribute) object).getTarget();
			type = a.getSchemaType();
			typeName = a.getSchemaTypeName();
		}
		if (type == null && typeName != null) {
			type = (schemas != null ? schemas.getTarget() : XmlSchemaCollectionFactory.create().getTarget())
					.getTypeByQName(typeName);
		}
		return (XmlSchemaType) XmlSchemaObject.wrap(type);
	}

	/** An element with minOccurs above 0, or an attribute with use="required". */
	public static boolean isMandatory(XmlSchemaObject object) {
		if (object instanceof XmlSchemaElement) {
			return ((XmlSchemaElement) object).getMinOccurs() > 0;
		} else if (object instanceof XmlSchemaAttribute) {
			org.apache.ws.commons.schema.XmlSchemaUse use = ((XmlSchemaAttribute) object).getTarget().getUse();
			return use != null && "required".equals(use.getValue());
		}
		return false;
	}

	public static String getName(XmlSchemaObject object) {
		if (object instanceof XmlSchemaElement) {
			return ((XmlSchemaElement) object).getName();
		} else if (object instanceof XmlSchemaAttribute) {
			return ((XmlSchemaAttribute) object).getName();
		}
		return null;
	}

	public static String getFixedValue(XmlSchemaObject object) {
		if (object instanceof XmlSchemaElement) {
			return ((XmlSchemaElement) object).getTarget().getFixedValue();
		} else if (object instanceof XmlSchemaAttribute) {
			return ((XmlSchemaAttribute) object).getTarget().getFixedValue();
		}
		return null;
	}

	public static String getDefaultValue(XmlSchemaObject object) {
		if (object instanceof XmlSchemaElement) {
			return ((XmlSchemaElement) object).getTarget().getDefaultValue();
		} else if (object instanceof XmlSchemaAttribute) {
			return ((XmlSchemaAttribute) object).getTarget().getDefaultValue();
		}
		return null;
	}

	/**
	 * The enumeration values of the nearest restriction that lists some, or null when the type has
	 * none.
	 */
	public static List<String> getEnumerationValues(XmlSchemaSimpleType type) {
		org.apache.ws.commons.schema.XmlSchemaSimpleType t = type == null ? null : type.getTarget();
		while (t != null && t.getContent() instanceof XmlSchemaSimpleTypeRestriction) {
			XmlSchemaSimpleTypeRestriction r = (XmlSchemaSimpleTypeRestriction) t.getContent();
			List<String> values = new ArrayList<String>();
			for (Iterator<?> i = r.getFacets().getIterator(); i.hasNext();) {
				Object facet = i.next();
				if (facet instanceof XmlSchemaEnumerationFacet) {
					values.add(String.valueOf(((XmlSchemaEnumerationFacet) facet).getValue()));
				}
			}
			if (!values.isEmpty()) {
				return values;
			}
			t = r.getBaseType();
		}
		return null;
	}
}
