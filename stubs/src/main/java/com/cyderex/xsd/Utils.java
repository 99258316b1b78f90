// Stand-in for the platform class com.cyderex.xsd.Utils.
package com.cyderex.xsd;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Utils {

	private Utils() {
	}

	/** A detached deep copy of the element under a new name. */
	public static Element createCopy(Element element, QName name) {
		Element copy = element.createCopy();
		copy.setQName(name);
		return copy;
	}
}
