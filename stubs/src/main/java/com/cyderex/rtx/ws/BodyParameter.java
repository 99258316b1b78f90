// Stand-in for the platform class com.cyderex.rtx.ws.BodyParameter.
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A body parameter: <Parameter id=".." name="element local name" namespace=".." type="xsd type"
 * minOccurs=".." maxOccurs="n|unbounded" default=".." xsd="schema provider id" mapping="global element"/>
 * (xsd: a complex parameter whose element is the mapping, else the name; its type defaults to anyType). The name is always the
 * QName's local name.
 */
public class BodyParameter {

	private final String id;
	private final QName qName;
	private final XsdBaseType xsdBaseType;
	private final int minCard;
	private final int maxCard;
	private final String value;
	private final XsdProvider xsdProvider;
	private final String xsdMapping;

	private BodyParameter(Element element, AbstractService owner) throws RTXException {
		String name = ParameterSupport.required(element, "name");
		this.id = ParameterSupport.attribute(element, "id", name);
		this.qName = new QName(name, Namespace.get(ParameterSupport.attribute(element, "namespace", "")));
		String provider = element.attributeValue("xsd");
		this.xsdBaseType = provider != null && element.attributeValue("type") == null ? XsdBaseType.ANYTYPE : ParameterSupport.type(element);
		this.minCard = ParameterSupport.occurs(element, "minOccurs", 0);
		this.maxCard = ParameterSupport.occurs(element, "maxOccurs", 1);
		this.value = element.attributeValue("default");
		this.xsdProvider = provider == null ? null : XsdService.get(owner).getXsdProviderById(provider);
		if (provider != null && xsdProvider == null) {
			throw new RTXException("Unknown XML Schema '" + provider + "' in " + element.asXML());
		}
		this.xsdMapping = element.attributeValue("mapping");
	}

	public static BodyParameter createNew(Element element, AbstractService owner) throws RTXException {
		return new BodyParameter(element, owner);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return qName.getName();
	}

	public QName getQName() {
		return qName;
	}

	public XsdBaseType getXsdBaseType() {
		return xsdBaseType;
	}

	public XsdProvider getXsdProvider() {
		return xsdProvider;
	}

	public String getXsdMapping() {
		return xsdMapping;
	}

	public int getMinCard() {
		return minCard;
	}

	public int getMaxCard() {
		return maxCard;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "BodyParameter[" + id + ", " + qName.getQualifiedName() + "]";
	}
}
