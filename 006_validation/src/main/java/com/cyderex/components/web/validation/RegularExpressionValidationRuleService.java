/*
 * Rejects a non-blank raw value that does not match the Regex descriptor element, using Jakarta
 * ORO Perl5Util syntax. The constructor builds the Perl-style expression once, and validate
 * applies it to each property.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.dom4j.Element;

/**
 * Provides support for Regular Expressions Validation.
 * 
 */
public class RegularExpressionValidationRuleService extends
        PropertyValidationRuleService<ValidatingProperty> {

    private final String regexp;

    public RegularExpressionValidationRuleService(String id, RTXManager rtx,
            Element descr) throws RTXException {
        super(id, rtx, descr);

        // Regular Expression Parsing
        String regex = "/"
                + DescriptorHelper.getChildValue(descr, "Regex", true,
                        this) + "/";
        // The pattern is wrapped as /Regex/, and the i modifier is appended only when IgnoreCase
        // is exactly "true", e.g. abc becomes /abc/i.
        if ("true".equals(DescriptorHelper.getChildValue(descr,
                "IgnoreCase", false, this))) {
            regex += "i";
        }
        regexp = regex;

    }

    @Override
    public NextValidationPolicy validate(final ValidatingProperty property)
            throws ValidationException {
        if (getLog().isTraceEnabled()) {
            logTrace("Regular Expression: " + regexp);
        }

        String value = getRawValue(property);
        // Blank values are accepted without matching, so this rule never reports an empty field.
        if (StringUtils.isBlank(value)) {
            return NextValidationPolicy.CONTINUE;
        }

        Perl5Util matcher = new Perl5Util();
        // Perl match semantics apply: the value passes if the pattern is found anywhere in it,
        // unless the pattern anchors itself with ^ and $.
        if (!matcher.match(regexp, value)) {
            property.addError(getBundleKey());
            return NextValidationPolicy.SKIP;
        }

        return NextValidationPolicy.CONTINUE;
    }

}
