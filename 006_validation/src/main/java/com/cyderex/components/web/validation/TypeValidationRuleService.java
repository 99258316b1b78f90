/*
 * Checks that a non-blank raw value parses as the configured Type under the form's locale, and
 * that integral results fit the declared range. The constructor maps byte, short and long onto the
 * integer localizer. validate picks a pattern and delocalizes the text, then checkRange tests the
 * number against the original Type. Any failure adds an error carrying the type and pattern and
 * returns SKIP.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.rtx.validation.PropertyValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class TypeValidationRuleService extends PropertyValidationRuleService<ValidatingField> {

    private final String type;

    private final String genericType;

    private final String pattern;

    public TypeValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        type = DescriptorHelper.getChildValue(descr, "Type", true, this);
        pattern = DescriptorHelper.getChildValue(descr, "Pattern", false, this);
        // byte, short and long share the integer localizer and locale pattern, while the original
        // name stays in type for the range check and the error message.
        if ("byte".equals(type) || "short".equals(type) || "long".equals(type)) {
            genericType = "integer";
        } else {
            genericType = type;
        }
    }

    @Override
    public NextValidationPolicy validate(final ValidatingField property) throws ValidationException {
        if (StringUtils.isBlank(getRawValue(property))) {
            return NextValidationPolicy.CONTINUE;
        }
        Locale locale = property.getForm().getLocale();
        boolean valid = true;
        String effectivePattern = pattern;
        try {
            LocalizationService i18nService = getManager().getLocalizationService();
            // A descriptor Pattern takes precedence; otherwise the locale's default pattern for
            // the generic type is used.
            if (StringUtils.isBlank(effectivePattern)) {
                effectivePattern = i18nService.getPattern(genericType, locale);
            }
            ValueLocalizer valueLocalizer = LocalizationHelper.getLocalizer(genericType);
            Object typedValue = valueLocalizer.delocalize(getRawValue(property), locale, effectivePattern);
            // A null result or a number outside the declared type's range is invalid; e.g. type
            // byte with raw value 300 parses through the integer localizer but fails checkRange,
            // since 300 exceeds 127.
            if (typedValue == null || (typedValue instanceof Number && !checkRange((Number)typedValue, type))) {
                valid = false;
            }
        } catch (Throwable e) {
            valid = false;
        }
        if (!valid) {
            // The message shows decimal as "number"; the pattern argument is whatever was resolved
            // before any failure.
            property.addError(getBundleKey()).arg("type", "decimal".equals(type) ? "number" : type)
                    .arg("pattern", effectivePattern);
            return NextValidationPolicy.SKIP;
        }
        return NextValidationPolicy.CONTINUE;
    }
    
    private static boolean checkRange(Number num, String type) {
        // Comparisons are made on the double value; types not listed, such as decimal, always
        // count as in range.
        double value = num.doubleValue();
        if ("byte".equals(type)) {
            if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
                return false;
            }
        } else if ("short".equals(type)) {
            if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
                return false;
            }
        } else if ("integer".equals(type)) {
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                return false;
            }
        } else if ("long".equals(type)) {
            if (value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
                return false;
            }
        } else if ("float".equals(type)) {
            if (value < -Double.MAX_VALUE || value > Double.MAX_VALUE) {
                return false;
            }
        }
        return true;
    }

}
