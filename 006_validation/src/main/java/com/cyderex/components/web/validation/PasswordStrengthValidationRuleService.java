package com.cyderex.components.web.validation;

import com.cyderex.data.crypto.CryptAlgorithm;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingAttribute;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The password strength validation rule.
 */
public class PasswordStrengthValidationRuleService extends
        PropertyValidationRuleService<ValidatingProperty> {

    /**
     * The regular expression for low strength. An value matches
     * „low“ strength if: <br/>
     * - uses at least 1 digit and 2 characters in different cases with a
     * total of 4 to 9 characters <br/>
     */
    private static final Pattern LOW_REG_EXP = Pattern
            .compile("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{4,9}$");

    /**
     * The regular expression for medium strength. An value matches
     * „medium“ strength if: <br/>
     * - uses at least 3 of the following character classes: digits, lowercase
     * letters, uppercase letters and special characters <br/>
     * - has a length between 10 and 32 <br/>
     * - does not contain the same character more than 2 consecutive times <br/>
     */
    private static final Pattern MEDIUM_REG_EXP = Pattern
            .compile("^(?:(?=.*\\d)(?=.*[A-Z])(?=.*[a-z])|(?=.*\\d)(?=.*[^A-Za-z0-9])(?=.*[a-z])|(?=.*[^A-Za-z0-9])(?=.*[A-Z])(?=.*[a-z])|(?=.*\\d)(?=.*[A-Z])(?=.*[^A-Za-z0-9]))(?!.*(.)\\1{2,}).{10,32}$");

    /**
     * The regular expression for <i>”high”</i> strength. An value matches
     * <i>”high”</i> strength if:
     * <ul>
     * <li>uses at least 3 of the following character classes: digits, lowercase
     * letters, uppercase letters and special characters</li>
     * <li>has a length between 10 and 128</li>
     * <li>does not contain the same character more than 2 consecutive times</li>
     * </ul>
     */
    private static final Pattern HIGH_REG_EXP = Pattern
            .compile("^(?:(?=.*\\d)(?=.*[A-Z])(?=.*[a-z])|(?=.*\\d)(?=.*[^A-Za-z0-9])(?=.*[a-z])|(?=.*[^A-Za-z0-9])(?=.*[A-Z])(?=.*[a-z])|(?=.*\\d)(?=.*[A-Z])(?=.*[^A-Za-z0-9]))(?!.*(.)\\1{2,}).{10,128}$");

    // Partial regular expressions for custom strength levels
    private static final String NUMBERS_PART = "(?=.*\\d)";

    /**
     * Each part is a lookahead needing one character of its class anywhere in the value, so the
     * parts can follow ^ in any order.
     */
    private static final String LOWER_CHARACTERS_PART = "(?=.*[a-z])";

    private static final String UPPER_CHARACTERS_PART = "(?=.*[A-Z])";

    /**
     * Special means anything other than ASCII letters and digits, including spaces and accented
     * letters.
     */
    private static final String SPECIAL_CHARACTERS_PART = "(?=.*[^A-Za-z0-9])";

    /**
     * The password strength regex.
     */
    private final Pattern securityRegex;

    /**
     * The password strength.
     */
    private final String securityLevel;

    public PasswordStrengthValidationRuleService(String id, RTXManager rtx,
            Element descr) throws RTXException {
        super(id, rtx, descr);
        // SecurityLevel is required; any value other than low, medium or high selects a custom
        // level built from the settings below.
        securityLevel = DescriptorHelper.getChildValue(descr, "SecurityLevel",
                true, this);
        if ("low".equals(securityLevel)) {
            securityRegex = LOW_REG_EXP;
        } else if ("medium".equals(securityLevel)) {
            securityRegex = MEDIUM_REG_EXP;
        } else if ("high".equals(securityLevel)) {
            securityRegex = HIGH_REG_EXP;
        } else {
            // Custom strength level
            String minLengthAsString = DescriptorHelper.getChildValue(descr,
                    "MinLength", false, this);
            String maxLengthAsString = DescriptorHelper.getChildValue(descr,
                    "MaxLength", false, this);
            // toInt gives 0 for text that is not a number.
            int minLengthAsNumber = NumberUtils.toInt(minLengthAsString);
            int maxLengthAsNumber = NumberUtils.toInt(maxLengthAsString);
            // The round trip keeps only canonical integers: "08" becomes 8, then "8", which
            // differs, so the minimum falls back to 0. A missing or non-canonical MaxLength
            // likewise becomes Integer.MAX_VALUE.
            int minLength = Integer.toString(minLengthAsNumber).equals(
                    minLengthAsString) ? minLengthAsNumber : 0;
            int maxLength = Integer.toString(maxLengthAsNumber).equals(
                    maxLengthAsString) ? maxLengthAsNumber : Integer.MAX_VALUE;

            boolean useNumbers = "true".equals(DescriptorHelper
                    .getChildValue(descr, "UseNumbers", false, this));
            boolean useLowerCharacters = "true"
                    .equals(DescriptorHelper.getChildValue(descr,
                            "UseLowerCaseCharacters", false, this));
            boolean useUpperCharacters = "true"
                    .equals(DescriptorHelper.getChildValue(descr,
                            "UseUpperCaseCharacters", false, this));
            boolean useSpecialCharacters = "true".equals(DescriptorHelper
                    .getChildValue(descr, "UseSpecialCharacters", false,
                            this));
            String regex = "^";
            if (useNumbers) {
                regex += NUMBERS_PART;
            }
            if (useLowerCharacters) {
                regex += LOWER_CHARACTERS_PART;
            }
            if (useUpperCharacters) {
                regex += UPPER_CHARACTERS_PART;
            }
            if (useSpecialCharacters) {
                regex += SPECIAL_CHARACTERS_PART;
            }
            // Example: MinLength 8, MaxLength 20, numbers and upper case give
            // ^(?=.*\d)(?=.*[A-Z]).{8,20}$. A negative minimum or one above the maximum makes
            // Pattern.compile throw a PatternSyntaxException.
            regex += ".{" + minLength + "," + maxLength + "}$";
            securityRegex = Pattern.compile(regex);
        }
    }

    @Override
    public NextValidationPolicy validate(final ValidatingProperty property)
            throws ValidationException {
        // Only attributes are accepted, since the crypt algorithm is read from the attribute
        // model.
        if (!(property instanceof ValidatingAttribute)) {
            throw new UnsupportedOperationException();
        }

        CryptAlgorithm cryptAlgorithm = ((ValidatingAttribute) property)
                .getAttributeModel().getCryptAlgorithm();
        String value = BeanHelper.asString(property.getValue());
        String rawValue;
        if (property.hasRawValue()) {
            rawValue = BeanHelper.asString(property.getRawValue());
        } else {
            // With no raw value, an encrypted attribute that already holds a value passes without
            // a strength check.
            if (cryptAlgorithm != null && value != null) {
                return NextValidationPolicy.CONTINUE;
            }
            rawValue = value;
        }
        // A missing value is matched as "", which fails unless a custom pattern allows length 0;
        // blank values are not skipped here.
        Matcher matcher = securityRegex.matcher(
                rawValue != null ? rawValue : "");
        if (!matcher.matches()) {
            // The error key carries the level, e.g. the type name plus ".medium"; custom levels
            // use their configured name.
            String bundleKey = getTypeName() + "." + securityLevel;
            property.addError(bundleKey);
            return NextValidationPolicy.SKIP;
        }
        return NextValidationPolicy.CONTINUE;
    }

}
