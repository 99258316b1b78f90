// Stand-in for the platform class com.cyderex.rtx.core.DescriptorHelper.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Reads a component descriptor. A required child or attribute that is absent throws; an absent
 * optional one gives null for elements, "" for text values.
 */
public final class DescriptorHelper {

	public static Element getChild(Element parent, String name, boolean required, Service owner)
			throws RTXException {
		Element child = parent == null ? null : parent.element(name);
		if (child == null && required) {
			throw missing("child element <" + name + ">", owner);
		}
		return child;
	}

	/** The child's text, trimmed. */
	public static String getChildValue(Element parent, String name, boolean required, Service owner)
			throws RTXException {
		Element child = getChild(parent, name, required, owner);
		return child == null ? "" : child.getTextTrim();
	}

	/** The children with that name, in order; never null. */
	public static List<Element> getChildren(Element parent, String name, boolean required, Service owner)
			throws RTXException {
		List<Element> children = new ArrayList<Element>();
		if (parent != null) {
			for (Object o : parent.elements(name)) {
				children.add((Element) o);
			}
		}
		if (children.isEmpty() && required) {
			throw missing("child element <" + name + ">", owner);
		}
		return children;
	}

	/** The trimmed texts of the children with that name; never null. */
	public static List<String> getChildValues(Element parent, String name, boolean required, Service owner)
			throws RTXException {
		List<String> values = new ArrayList<String>();
		for (Element child : getChildren(parent, name, required, owner)) {
			values.add(child.getTextTrim());
		}
		return values;
	}

	public static String getAttribute(Element element, String name, boolean required, Service owner)
			throws RTXException {
		Attribute attribute = element == null ? null : element.attribute(name);
		if (attribute == null) {
			if (required) {
				throw missing("attribute '" + name + "'", owner);
			}
			return "";
		}
		return attribute.getValue();
	}

	private static RTXException missing(String what, Service owner) {
		return new RTXException("The descriptor of " + (owner == null ? "a service" : "'" + owner.getId() + "'")
				+ " lacks the required " + what);
	}
}
