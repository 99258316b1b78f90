/*
 * Checks a property's text against one or more patterns with a begins-with, contains or ends-with
 * test, optionally negated and case-insensitive. The constructor splits the configured predicate
 * into a negation flag and an uppercase test name, and keeps the original text for the message
 * key. validate takes the pattern text from a literal or from another property and tests the value
 * against each pattern. On failure it reports the pattern text as it was entered.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.springframework.web.multipart.MultipartFile;

public class LikeValidationRuleService extends
		PropertyValidationRuleService<ValidatingProperty> {

	private final String predicate;

	private final boolean negate;

	private final boolean ignoreCase;

	private final String testValue;

	private final String valuePropertyId;
	
	/**
	 * The predicate exactly as configured, for example "notContains", used to build the default
	 * message key.
	 */
	private final String bundleSuffix;

	public LikeValidationRuleService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		String configuredPredicate = DescriptorHelper.getChildValue(descr,
				"Predicate", true, this);
		this.bundleSuffix = configuredPredicate;
		// Example: "notEndsWith" gives predicate "ENDSWITH" and negate true, while "contains"
		// gives "CONTAINS" and negate false; the "not" prefix is matched case-sensitively.
		this.predicate = StringUtils.removeStart(configuredPredicate, NOT)
				.toUpperCase();
		this.negate = configuredPredicate.startsWith(NOT);
		this.ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr,
				"IgnoreCase", false, this));

		this.testValue = DescriptorHelper.getChildValue(descr, "Value", false,
				this);
		this.valuePropertyId = DescriptorHelper.getChildValue(descr,
				"ValueProperty", false, this);
		if (StringUtils.isBlank(testValue)
				&& StringUtils.isBlank(valuePropertyId)) {
			throw new RTXException(
					"At least 'Comparison Value' or 'Comparison Property' property must be specified for validation rule "
							+ getName() + "[" + getId() + "]");
		}
	}

	public NextValidationPolicy validate(ValidatingProperty property)
			throws ValidationException {
		if (getLog().isTraceEnabled())
			logTrace("Like Predicate: " + predicate
					+ (this.ignoreCase ? " ignore case" : ""));

		Object propertyValue = property.getValue();
		// For uploaded files and blobs, the file name is tested instead of the content.
		if (propertyValue instanceof MultipartFile) {
			propertyValue = ((MultipartFile) propertyValue).getOriginalFilename();
		} else if (propertyValue instanceof Blob) {
			propertyValue = ((Blob) propertyValue).getName();
		}
		String value = BeanHelper.asString(propertyValue);
		if (StringUtils.isBlank(value))
			return NextValidationPolicy.CONTINUE;
		// ValueProperty, when set, replaces the literal Value; a null result becomes an empty
		// string below.
		String foundValue = testValue;
		if (!StringUtils.isBlank(valuePropertyId)) {
			ValidatingProperty vfield = property
					.getElementById(valuePropertyId);
			foundValue = BeanHelper.asString(vfield.getValue());
			if (getLog().isTraceEnabled())
				logTrace("Like Property: " + vfield);
		}
		foundValue = StringUtils.defaultString(foundValue);
		if (getLog().isTraceEnabled())
			logTrace("Like Value: " + foundValue);
		// Kept before upper-casing so the message shows the patterns as entered.
		String msgValue = foundValue;
		if (ignoreCase) {
			value = value.toUpperCase();
			foundValue = foundValue.toUpperCase();
		}

		// Starts false, so an unrecognised predicate or an empty pattern list fails, or passes
		// when negated.
		boolean validationOk = false;
		// Any of ',', ';' or '|' separates patterns, and the value passes if it matches any one of
		// them. Example: ".pdf;.doc" with endsWith accepts "a.doc".
		String[] patterns = StringUtils.split(foundValue, ",;|");
		for (int i = 0; i < patterns.length; i++) {
			if (BEGINSWITH.equals(predicate)) {
				validationOk = validationOk | value.startsWith(patterns[i]);
			} else if (CONTAINS.equals(predicate)) {
				validationOk = validationOk | value.indexOf(patterns[i]) > -1;
			} else if (ENDSWITH.equals(predicate)) {
				validationOk = validationOk | value.endsWith(patterns[i]);
			}
		}
		// Negation applies to the combined result: notContains with "x,y" fails if either pattern
		// occurs.
		if (negate) {
			validationOk = !validationOk;
		}

		if (!validationOk) {
			// Notify the error
			String bundleKey = hasCustomErrorMessage() ? getBundleKey()
					: getTypeName() + "." + bundleSuffix
							+ (!StringUtils.isBlank(valuePropertyId)
									? ".property"
									: "");
			ValidationError error = property.addError(bundleKey).arg(
					"value", msgValue);
			if (!StringUtils.isBlank(valuePropertyId)) {
				error.arg("otherPropertyName", property.getElementById(
						valuePropertyId).getName());
			}
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}

	private static final String NOT = "not";

	private static final String BEGINSWITH = "BEGINSWITH";

	private static final String CONTAINS = "CONTAINS";

	private static final String ENDSWITH = "ENDSWITH";

}
