/*
 * Checks a property's value against an XML Schema simple type that the constructor resolves once
 * from its descriptor element. There are three ways to resolve it: a named XSD provider plus a
 * type QName; a domain attribute's XSD path, which also supplies the mandatory flag and
 * enumeration values; or a QName looked up in a newly created schema collection. The validate
 * method applies the empty, mandatory and enumeration rules before calling the simple-type
 * validator. Any error becomes a bundle-keyed error on the property, and the method returns SKIP;
 * otherwise it returns CONTINUE.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.validation.SimpleTypeValidator;
import com.cyderex.xsd.validation.XsdErrorMessage;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class XsdTypeValidationRuleService
		extends PropertyValidationRuleService<ValidatingProperty> {
	/**
	 * Null when the resolved type is not a simple type, in which case validate accepts every
	 * value.
	 */
	private final SimpleTypeValidator validator;
	private final XmlSchemaType xmlSchemaType;
	private final boolean mandatory;
	private final List<String> enumerationValues;

	public XsdTypeValidationRuleService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		XmlSchemaCollection schemas = null;
		String xsdProviderId = DescriptorHelper.getChildValue(descr, "XsdProvider", false, this);
		if (StringUtils.isBlank(xsdProviderId)) {
			String attributeId = DescriptorHelper.getAttribute(descr, "attribute", false, this);
			// The attribute route takes its schemas from the XSD provider of the attribute's
			// parent class.
			if (!StringUtils.isBlank(attributeId)) {
				String classId = rtx.getModelService().getDomainModel()
						.getAttributeModel(attributeId).getParentClass().getId();
				XsdService xsdService = XsdService.get(rtx);
				schemas = xsdService.getClassXsdProviderById(classId).getXmlSchemas();
				XsdPath xsdPath = xsdService.getAttributeXsdPath(attributeId);
				xmlSchemaType = XsdHelper.getSchemaType(xsdPath.lastSegment, schemas);
				mandatory = XsdHelper.isMandatory(xsdPath.lastSegment);
				// Null unless the type is simple; null means no enumeration check on empty values.
				this.enumerationValues = (xmlSchemaType instanceof XmlSchemaSimpleType) ? XsdHelper
						.getEnumerationValues((XmlSchemaSimpleType) xmlSchemaType) : null;
			} else {
				String xsdType = DescriptorHelper.getChildValue(descr, "XsdType", true, this);
				// QName.valueOf parses a form such as "{namespace}local". Schemas stays null on
				// this route.
				xmlSchemaType = XmlSchemaCollectionFactory.create()
						.getTypeByQName(QName.valueOf(xsdType));
				this.mandatory = false;
				this.enumerationValues = null;
			}
		} else {
			XsdService xsdService = XsdService.get(rtx);
			XsdProvider xsdProvider = xsdService.getXsdProviderById(xsdProviderId);
			// An unknown provider id fails construction instead of producing a rule that does
			// nothing.
			if (xsdProvider == null) {
				throw new RTXException(
						"Invalid XSD provider identifier '" + xsdProviderId + "'");
			}
			schemas = xsdProvider.getXmlSchemas();
			String xsdType = DescriptorHelper.getChildValue(descr, "XsdType", true, this);
			xmlSchemaType = schemas
					.getTypeByQName(QName.valueOf(xsdType));
			this.mandatory = false;
			this.enumerationValues = null;
		}
		if (xmlSchemaType instanceof XmlSchemaSimpleType) {
			validator = new SimpleTypeValidator((XmlSchemaSimpleType) xmlSchemaType, schemas);
		} else {
			validator = null;
			// The rule only logs here, so a rule with an unusable type still constructs and then
			// passes everything.
			getLog().error("Unable to compute the XSD simple type for validation rule '"
					+ getName() + "[" + getId() + "]'");
		}
	}

	@Override
	public NextValidationPolicy validate(ValidatingProperty property) throws ValidationException {
		if (validator == null) {
			return NextValidationPolicy.CONTINUE;
		}
		
		XsdErrorMessage errorMessage = null;
		// An empty value is an error only when the path marks it mandatory.
		if (BeanHelper.isNullOrEmptyString(property.getValue())) {
			if (mandatory) {
				errorMessage = new XsdErrorMessage("mandatory");
			} else {
				// An empty value passes straight through when there is no enumeration or the
				// enumeration lists its string form. Otherwise a ValidatingField is cleared to
				// null, and the value still goes on to the validator.
				if (enumerationValues == null
						|| enumerationValues.contains(BeanHelper.asString(property.getValue()))) {
					return NextValidationPolicy.CONTINUE;
				} else {
					if(property instanceof ValidatingField) {
						((ValidatingField)property).setValue(null);
					}					
				}
			}				
		}
		if (errorMessage == null) {
			try {
				// A null result means the value is valid.
				errorMessage = validator.validate(BeanHelper.asString(property.getValue()));
			} catch (Exception e) {
				// If the validator throws, the key is built from the type instead. For example, a
				// restriction whose base is xs:int gives "invalid.int", and an unrestricted simple
				// type uses its own name.
				String type = "type";
				if (xmlSchemaType instanceof XmlSchemaSimpleType) {
					XmlSchemaSimpleTypeContent content = ((XmlSchemaSimpleType) xmlSchemaType)
							.getContent();
					if (content instanceof XmlSchemaSimpleTypeRestriction) {
						type = ((XmlSchemaSimpleTypeRestriction) content).getBaseTypeName()
								.getLocalPart();
					} else {
						type = ((XmlSchemaSimpleType) xmlSchemaType).getName();
					}
				}
				errorMessage = new XsdErrorMessage("invalid." + type);
			}
		}
		if (errorMessage != null) {
			// A configured custom message wins. Otherwise the key loses any "xsd." prefix, so
			// "xsd.invalid.int" becomes "XsdTypeValidationRule.invalid.int" and "mandatory"
			// becomes "XsdTypeValidationRule.mandatory".
			String key = hasCustomErrorMessage() ? getBundleKey() : "XsdTypeValidationRule."
					+ StringUtils.removeStart(errorMessage.key, "xsd.");
			ValidationError msg = property.addError(key);
			// Each placeholder value of the XSD message is copied as a named argument of the
			// error.
			for (Map.Entry<String, Object> entry : errorMessage.getValues().entrySet()) {
				msg.arg(entry.getKey(), entry.getValue());
			}
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}
}
