/*
 * Compares the length of a property's value with a count from the descriptor, using the predicate
 * eq, neq, min or max. The constructor turns the Value text, with an optional K, M or G suffix,
 * into a number. validate measures an uploaded MultipartFile or a Blob in bytes and any other
 * value by the character count of its raw text. A failed check adds an error and returns SKIP, and
 * for file or blob values it also clears the property's value.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.springframework.web.multipart.MultipartFile;

public class ValueLengthValidationRuleService extends
		PropertyValidationRuleService<ValidatingProperty> {

	private final String predicate;

	private final long compareLength;

	public ValueLengthValidationRuleService(String id, RTXManager rtx,
			Element descr) throws RTXException {
		super(id, rtx, descr);

		// predicate parsing
		predicate = DescriptorHelper.getChildValue(descr, "Predicate", true,
				this);

		String value = DescriptorHelper.getChildValue(descr,
				"Value", true, this);
		// compare length parsing
		try {
		    // Upper-casing and dropping a trailing B lets "10MB", "10mb" and "10M" parse the same
		    // way; "10M" gives 10 × 1024 × 1024 = 10485760.
		    value = StringUtils.removeEnd(value.toUpperCase(), "B");
			if (value.endsWith("G")) {
                compareLength = Long.parseLong(value
                        .substring(0, value.length() - 1)) * 1024 * 1024 * 1024;
            } else if (value.endsWith("M")) {
                compareLength = Long.parseLong(value
                        .substring(0, value.length() - 1)) * 1024 * 1024;
            } else if (value.endsWith("K")) {
                compareLength = Long.parseLong(value
                        .substring(0, value.length() - 1)) * 1024;
            } else {
                compareLength = Long.parseLong(value);
            }
		} catch (Exception e) {
            // A number that does not parse, such as "ten", fails construction rather than
            // validation.
            throw new RTXException("Invalid compare length value '" + value + "'", e);
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public NextValidationPolicy validate(final ValidatingProperty property)
			throws ValidationException {
		if (getLog().isTraceEnabled()) {
			logTrace("Length Validation: " + predicate + " " + compareLength);
		}

		boolean blobType = false;
		long valueLength = 0;
		Object typedValue = property.getValue();
		if (typedValue instanceof MultipartFile) {
		    valueLength = ((MultipartFile)typedValue).getSize();
		    blobType = true;
		} else if (typedValue instanceof Blob) {
            try {
                valueLength = ((Blob)typedValue).getLength();
                blobType = true;
            } catch (Throwable t) {
                throw new ValidationException("Unable to compute lenght of BLOB " + typedValue, t);
            }
		} else {
		    // A missing raw value counts as length zero.
		    valueLength = StringUtils.defaultString(getRawValue(property)).length();
		}

		boolean validationOk = true;
		// min and max are inclusive bounds; an unrecognised predicate leaves validationOk true.
		if ("eq".equals(predicate)) {
			validationOk = valueLength == compareLength;
		} else if ("neq".equals(predicate)) {
			validationOk = valueLength != compareLength;
		} else if ("min".equals(predicate)) {
			validationOk = valueLength >= compareLength;
		} else if ("max".equals(predicate)) {
			validationOk = valueLength <= compareLength;
		}

		if (!validationOk) {
			if (blobType) {
                String bundleKey = hasCustomErrorMessage() ? getBundleKey() : 
                    getTypeName()
                        + ".blob."
                        + predicate;

                // File sizes are shown in readable form, e.g. 10485760 bytes as "10 MB", and the
                // rejected content is then dropped by setting the property's value to null.
                property.addError(bundleKey).arg(
                        "valueLength", FileUtils.byteCountToDisplaySize(valueLength)).arg("length",
                        FileUtils.byteCountToDisplaySize(compareLength));
                setValue(property, null);
		    } else {
		        // Text values use the plain typeName.predicate key with raw character counts,
		        // unless the rule has its own message.
		        String bundleKey = hasCustomErrorMessage() ? getBundleKey() : 
		                getTypeName()
		                        + "."
		                        + predicate;

		        property.addError(bundleKey).arg(
		                "valueLength", valueLength).arg("length",
		                compareLength);
		    }
			return NextValidationPolicy.SKIP;
		}

		return NextValidationPolicy.CONTINUE;
	}

}
