/*
 * Flags a property as missing when its raw value is blank, optionally only while a companion
 * property meets a condition read from the descriptor. The constructor reads the companion id,
 * predicate, case flag and compare value once. validate looks up the companion, converts the
 * compare text to the companion's type with computeExpCompanionValue, and tests it with
 * isCompanionOk, which uses compare for ordering predicates. Only then does it check the
 * property's own raw value. An error adds the rule's bundle key and returns SKIP; every other path
 * returns CONTINUE.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The mandatory validation rule.
 */
public class MandatoryValidationRuleService extends PropertyValidationRuleService<ValidatingProperty> {

    /**
     * Keyword for the Value element: when the companion holds a Date, it stands for the start of
     * the current day instead of being converted as text.
     */
    private static final String TODAY = "today()";

    /**
     * Keyword for the Value element: when the companion holds a Date, it stands for the current
     * instant as a Timestamp.
     */
    private static final String NOW = "now()";

    /**
     * The id of a companion property that needs to be validated in order to
     * consider this property is mandatory.
     */
    private final String companionPropertyId;

    /**
     * The predicate operator for the comparison with the companion property.
     */
    private final String predicate;

    /**
     * True if the comparison with the companion property needs to ignore string
     * case.
     */
    private final boolean ignoreCase;

    /**
     * The compare value of the companion property.
     */
    private final String expCompanionValueStr;

    public MandatoryValidationRuleService(String id, RTXManager rtx,
            Element descr) throws RTXException {
        super(id, rtx, descr);
        companionPropertyId = DescriptorHelper.getChildValue(descr,
                "CompanionProperty", false, this);
        predicate = DescriptorHelper.getChildValue(descr, "Predicate", false,
                this);
        // Only the exact text "true" enables case-insensitive comparison; an absent element or
        // "TRUE" leaves it off.
        ignoreCase = "true".equals(DescriptorHelper.getChildValue(
                descr, "IgnoreCase", false, this));
        expCompanionValueStr = DescriptorHelper.getChildValue(descr,
                "Value", false, this);
    }

    @Override
    public NextValidationPolicy validate(ValidatingProperty property)
            throws ValidationException {
        // Starts true so that the property is mandatory unconditionally when no companion is
        // configured or the companion id resolves to no element.
        boolean companionOk = true;
        if (!StringUtils.isBlank(companionPropertyId)) {
            ValidatingProperty companionProperty = property
                    .getElementById(companionPropertyId);
            if (companionProperty != null) {
                Object companionValue = companionProperty.getValue();
                Object expCompanionValue = computeExpCompanionValue(companionValue);
                // When both the companion value and the expected value are null or empty strings,
                // the property is accepted here whatever the predicate, and its own value is never
                // checked.
                if (BeanHelper.isNullOrEmptyString(companionValue)
                        && BeanHelper.isNullOrEmptyString(expCompanionValue)) {
                    return NextValidationPolicy.CONTINUE;
                }
                if (getLog().isTraceEnabled()) {
                    logTrace(String.format(
                            "Verifies companion validation (%s %s %s)",
                            companionValue, predicate, expCompanionValue));
                }
                companionOk = isCompanionOk(companionValue,
                        expCompanionValue, predicate);
                if (getLog().isTraceEnabled()) {
                    logTrace(String.format("Companion validation %s",
                            companionOk));
                }
            }
        }
        // The error needs both a blank raw value and a satisfied companion condition; e.g. with
        // predicate eq, Value "yes" and companion "no", companionOk is false and a blank value
        // passes.
        if (StringUtils.isBlank(getRawValue(property)) && companionOk) {
            property.addError(getBundleKey());
            return NextValidationPolicy.SKIP;
        }
        return NextValidationPolicy.CONTINUE;
    }

    /**
     * Converts the configured compare value to the type of the companion value.
     */
    @SuppressWarnings({"rawtypes", "unchecked" })
    private Object computeExpCompanionValue(Object companionValue) throws ValidationException {
        // A blank compare value or a null companion leaves nothing to convert, so the configured
        // string (possibly null) is returned as is and compared as text.
        if (StringUtils.isBlank(expCompanionValueStr) || companionValue == null) {
            return expCompanionValueStr;
        }
        try {
            if (companionValue instanceof Date 
                    && TODAY.equalsIgnoreCase(expCompanionValueStr)) {
                // The first calendar reads the current date in the default time zone; rebuilding
                // it from year, month and day drops the time, so today() compares as midnight of
                // the current day.
                GregorianCalendar cal = new GregorianCalendar();
                cal = new GregorianCalendar(
                        cal.get(Calendar.YEAR), 
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                return new java.sql.Date(cal.getTimeInMillis());
            } else if (companionValue instanceof Date 
                    && NOW.equalsIgnoreCase(expCompanionValueStr)) {
                return new Timestamp(System.currentTimeMillis());
            } else {
                // Any other companion type gets the text converted by commons-beanutils to the
                // companion's own class, e.g. "5" becomes Integer 5 for an Integer companion, so
                // eq can rely on equals.
                return ConvertUtils.convert(expCompanionValueStr,
                        companionValue.getClass());
            }
        } catch (Exception e) {
            // Conversion failures are rethrown as ValidationException naming the compare text and
            // the companion type.
            throw new ValidationException(String.format(
                    "Incompatible comparison value '%s' for type '%s'",
                    expCompanionValueStr, companionValue.getClass()), e);
        }
    }

    @SuppressWarnings( { "unchecked" })
    private boolean isCompanionOk(Object companionValue,
            Object expCompanionValue, String predicate) {
        boolean companionOk = true;
        // Without a predicate the condition is just that the companion, read as a string, is not
        // blank.
        if (StringUtils.isBlank(predicate)) {
            companionOk = !StringUtils.isBlank(BeanHelper
                    .asString(companionValue));
        } else if ("eq".equals(predicate)) {
            // Case-insensitive eq compares string forms, with ObjectUtils.toString turning null
            // into an empty string.
            if (ignoreCase) {
                companionOk = StringUtils.equalsIgnoreCase(ObjectUtils
                        .toString(companionValue), ObjectUtils
                        .toString(expCompanionValue));
            } else {
                // Case-sensitive eq uses null-safe equals, so the values must also share a type:
                // Integer 5 does not equal Long 5.
                companionOk = ObjectUtils.equals(expCompanionValue,
                        companionValue);
            }
        } else if ("neq".equals(predicate)) {
            if (ignoreCase) {
                companionOk = !StringUtils.equalsIgnoreCase(ObjectUtils
                        .toString(expCompanionValue), ObjectUtils
                        .toString(companionValue));
            } else {
                companionOk = !ObjectUtils.equals(expCompanionValue,
                        companionValue);
            }
        } else {

            // convert string to big decimal
            try {
                // Two numeric strings are turned into BigDecimal so ordering is numeric: "9"
                // versus "10" is less-than as numbers, though greater-than as text. Parse failures
                // are swallowed and the strings are then compared as they are.
                if (companionValue instanceof String
                        && expCompanionValue instanceof String) {
                    if (NumberUtils.isNumber(companionValue.toString())
                            && NumberUtils.isNumber(expCompanionValue
                                    .toString())) {
                        BigDecimal number = new BigDecimal(expCompanionValue
                                .toString());
                        companionValue = new BigDecimal(companionValue
                                .toString());
                        expCompanionValue = number;
                    }
                }
            } catch (Exception ignore) {
            }

            // Values that are not Comparable fall back to their string form, so null becomes an
            // empty string.
            Comparable cvalue = companionValue instanceof Comparable ? (Comparable) companionValue
                    : ObjectUtils.toString(companionValue);
            Comparable evalue = expCompanionValue instanceof Comparable ? (Comparable) expCompanionValue
                    : ObjectUtils.toString(expCompanionValue);
            // Each ordering predicate passes the accepted signs of companion.compareTo(expected)
            // to compare; for gteq with companion 7 and expected 5 the sign is 1, which is
            // accepted. An unrecognised predicate leaves companionOk true.
            if ("lt".equals(predicate)) {
                companionOk = compare(cvalue, -1, evalue, -1);
            } else if ("lteq".equals(predicate)) {
                companionOk = compare(cvalue, -1, evalue, 0);
            } else if ("gt".equals(predicate)) {
                companionOk = compare(cvalue, 1, evalue, 1);
            } else if ("gteq".equals(predicate)) {
                companionOk = compare(cvalue, 1, evalue, 0);

            }
        }
        return companionOk;
    }

    /**
     * Returns true if the comparison of the two values yields one of the two
     * given results.
     */
    private static boolean compare(Comparable value1, int result1,
            Comparable value2, int result2) {
        // True when the sign of compareTo is result1 or result2; lteq, for example, accepts
        // -1 or 0.
        int signum = Integer.signum(value1.compareTo(value2));
        if (signum != result1 && signum != result2) {
            return false;
        }
        return true;
    }

}
