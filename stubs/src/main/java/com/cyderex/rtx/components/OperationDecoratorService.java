// Stand-in for the platform class com.cyderex.rtx.components.OperationDecoratorService.
package com.cyderex.rtx.components;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * What the application model says around an operation: its outgoing links by result code, and
 * whether domain-model validation is on. The stand-in reads them from the component's descriptor:
 * {@code <OutgoingLink code="success.next" to="target"/>} children and the attribute
 * {@code validateDomainModel="true"}.
 */
public class OperationDecoratorService {

	private final Map<String, String> links = new LinkedHashMap<String, String>();

	private final boolean domainModelValidation;

	public OperationDecoratorService(Element descr) {
		if (descr != null) {
			for (Object o : descr.elements("OutgoingLink")) {
				Element link = (Element) o;
				links.put(link.attributeValue("code"), link.attributeValue("to"));
			}
		}
		this.domainModelValidation = descr != null && "true".equals(descr.attributeValue("validateDomainModel"));
	}

	/** The target of the link for that result code, or null when there is none. */
	public String getPrimaryOutgoingLink(String resultCode) {
		return links.get(resultCode);
	}

	public boolean isDomainModelValidationEnabled() {
		return domainModelValidation;
	}
}
