// Stand-in for the platform class com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject (bundled Apache XmlSchema).
package com.cyderex.lib.apache.ws.commons.schema;

/**
 * Root of the bundled schema classes: a thin subclass of Apache XmlSchema's XmlSchemaObject that
 * stands for one object of a schema parsed by Apache XmlSchema 1.4.7 and hands on to it. The
 * parser builds Apache objects, so each of these classes wraps the Apache object it stands for
 * (getTarget()); wrap() picks the class.
 */
public abstract class XmlSchemaObject extends org.apache.ws.commons.schema.XmlSchemaObject {

	protected final org.apache.ws.commons.schema.XmlSchemaObject target;

	protected XmlSchemaObject(org.apache.ws.commons.schema.XmlSchemaObject target) {
		this.target = target;
	}

	public org.apache.ws.commons.schema.XmlSchemaObject getTarget() {
		return target;
	}

	/** The bundled class for an Apache schema object, null for null. */
	public static XmlSchemaObject wrap(org.apache.ws.commons.schema.XmlSchemaObject o) {
		if (o == null) {
			return null;
		} else if (o instanceof XmlSchemaObject) {
			return (XmlSchemaObject) o;
		} else if (o instanceof org.apache.ws.commons.schema.XmlSchemaSimpleType) {
			return new XmlSchemaSimpleType((org.apache.ws.commons.schema.XmlSchemaSimpleType) o);
		} else if (o instanceof org.apache.ws.commons.schema.XmlSchemaType) {
			return new XmlSchemaType((org.apache.ws.commons.schema.XmlSchemaType) o);
		} else if (o instanceof org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction) {
			return new XmlSchemaSimpleTypeRestriction((org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction) o);
		} else if (o instanceof org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent) {
			return new XmlSchemaSimpleTypeContent((org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent) o);
		} else if (o instanceof org.apache.ws.commons.schema.XmlSchemaElement) {
			return new XmlSchemaElement((org.apache.ws.commons.schema.XmlSchemaElement) o);
		} else if (o instanceof org.apache.ws.commons.schema.XmlSchemaAttribute) {
			return new XmlSchemaAttribute((org.apache.ws.commons.schema.XmlSchemaAttribute) o);
		} else if (o instanceof org.apache.ws.commons.schema.XmlSchema) {
			return new XmlSchema((org.apache.ws.commons.schema.XmlSchema) o);
		}
		return new XmlSchemaObject(o) {
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XmlSchemaObject && target.equals(((XmlSchemaObject) obj).target);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(target);
	}

	@Override
	public String toString() {
		return target.toString();
	}
}
