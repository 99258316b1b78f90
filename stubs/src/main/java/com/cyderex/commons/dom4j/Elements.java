// Stand-in for the platform class com.cyderex.commons.dom4j.Elements.
package com.cyderex.commons.dom4j;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public final class Elements {

	private Elements() {
	}

	/** The elements that the XPath expression selects from the given element, in document order. */
	public static List<Element> selectElements(Element element, String xpath) {
		List<Element> result = new ArrayList<Element>();
		for (Object node : element.selectNodes(xpath)) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
