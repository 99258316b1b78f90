/*
 * Compares a property's value with a fixed value or with another field's value, using equality or
 * ordering predicates. The constructor requires at least one comparison source. validate converts
 * the comparison text to the value's own type, resolving today() and now() for dates. It then
 * applies the predicate and reports failures with the comparison value as a message argument.
 * compare turns the sign of compareTo into a pass or fail for the four ordering predicates.
 */
package com.cyderex.components.web.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.PropertyValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;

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

public class CompareValidationRuleService extends
		PropertyValidationRuleService<ValidatingProperty> {

	private static final String TODAY = "today()";
	private static final String NOW = "now()";

	private final String predicate;

	private final boolean ignoreCase;

	/**
	 * Literal comparison text, which is ignored when ValueProperty is set.
	 */
	private final String comparisonValue;

	/**
	 * Id of another field whose value replaces comparisonValue; it must resolve to a
	 * ValidatingField, because validate casts it to one.
	 */
	private final String comparisonProperty;

	public CompareValidationRuleService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		this.predicate = DescriptorHelper.getChildValue(descr, "Predicate",
				true, this);
		this.ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr,
				"IgnoreCase", false, this));

		this.comparisonValue = DescriptorHelper.getChildValue(descr, "Value",
				false, this);
		this.comparisonProperty = DescriptorHelper.getChildValue(descr,
				"ValueProperty", false, this);
		// Rejecting this case at construction makes a misconfigured rule fail when it is built
		// rather than during validation.
		if (StringUtils.isBlank(comparisonValue)
				&& StringUtils.isBlank(comparisonProperty)) {
			throw new RTXException(
					"At least 'Comparison Value' or 'Comparison Field' property must be specified for validation rule "
							+ getName() + "[" + getId() + "]");
		}
	}

	public NextValidationPolicy validate(ValidatingProperty property)
			throws ValidationException {
		if (getLog().isTraceEnabled())
			logTrace("Comparison Predicate: " + predicate
					+ (this.ignoreCase ? " ignore case" : ""));

		Object value = property.getValue();
		Object comparedTo = comparisonValue;
		if (!StringUtils.isBlank(comparisonProperty)) {
			ValidatingField vfield = (ValidatingField) property
					.getElementById(comparisonProperty);
			// The other field's value is read as text and then converted below, just like a
			// literal.
			comparedTo = BeanHelper.asString(vfield.getValue());
			if (getLog().isTraceEnabled())
				logTrace("Comparison Property: " + vfield);
		}

		// If either side is null, no conversion happens: eq and neq still compare, and the
		// ordering predicates fall through to CONTINUE.
		if (value != null && comparedTo != null) {
			// convert the comparison text to the type of the value;
			// today() and now() are resolved for date values
			try {
				if (value instanceof Date
						&& TODAY.equalsIgnoreCase(comparedTo.toString())) {
					// Rebuilding the calendar from year, month and day alone drops the time of
					// day, so today() means local midnight of the current date.
					GregorianCalendar cl = new GregorianCalendar();
					cl = new GregorianCalendar(cl.get(Calendar.YEAR), cl
							.get(Calendar.MONTH),
							cl.get(Calendar.DAY_OF_MONTH));
					comparedTo = new java.sql.Date(cl.getTimeInMillis());
				} else if (value instanceof Date
						&& NOW.equalsIgnoreCase(comparedTo.toString())) {
					comparedTo = new Timestamp(System.currentTimeMillis());
				} else {
					// Example: an Integer value with Value "18" turns comparedTo into Integer 18,
					// so eq uses Integer.equals rather than comparing strings.
					comparedTo = ConvertUtils.convert(comparedTo.toString(),
							value.getClass());
				}
			} catch (Exception e) {
				throw new ValidationException("Incompatible comparison value '"
						+ comparedTo + "' for type '" + value.getClass() + "'",
						e);
			}
		}
		if (getLog().isTraceEnabled())
			logTrace("Comparison Value: " + comparedTo);

		boolean validationOk = true;
		if (EQ.equals(predicate)) {
			if (ignoreCase) {
				validationOk = StringUtils.equalsIgnoreCase(ObjectUtils
						.toString(value), ObjectUtils.toString(comparedTo));
			} else {
				// Null-safe: two nulls are equal, and a single null equals nothing.
				validationOk = ObjectUtils.equals(value, comparedTo);
			}
		} else if (NEQ.equals(predicate)) {
			if (ignoreCase) {
				validationOk = !StringUtils.equalsIgnoreCase(ObjectUtils
						.toString(value), ObjectUtils.toString(comparedTo));
			} else {
				validationOk = !ObjectUtils.equals(value, comparedTo);
			}
		} else if (value != null && !StringUtils.isBlank(value.toString())
				&& comparedTo != null && !StringUtils.isBlank(comparedTo.toString())) {

			// The ordering predicates run only when both sides are non-blank. Otherwise the value
			// passes.
			try {
				// make sure numbers are compared as numbers and not as strings.
				if (value instanceof String && value instanceof String
						&& NumberUtils.isNumber(value.toString())
						&& NumberUtils.isNumber(comparedTo.toString())) {
					// Numeric strings are compared as BigDecimal. "10" > "9" numerically, but "10"
					// < "9" as text. A parse failure of either is ignored, leaving both strings as they were.
					BigDecimal number = new BigDecimal(value.toString());
					comparedTo = new BigDecimal(comparedTo.toString());
					value = number;
				}
			} catch (Exception e) {
			}

			// Values that are not Comparable are compared by their string form.
			Comparable<?> comparable = (Comparable<?>) (value instanceof Comparable<?> ? value
					: ObjectUtils.toString(value));
			Comparable<?> comparableTo = (Comparable<?>) (comparedTo instanceof Comparable<?> ? comparedTo
					: ObjectUtils.toString(comparedTo));
			// Predicates other than eq, neq and the four ordering ones leave validationOk true, so
			// the value passes.
			if (LT.equals(predicate)) {
				validationOk = compare(comparable, -1, comparableTo, -1);
			} else if (LTEQ.equals(predicate)) {
				validationOk = compare(comparable, -1, comparableTo, 0);
			} else if (GT.equals(predicate)) {
				validationOk = compare(comparable, 1, comparableTo, 1);
			} else if (GTEQ.equals(predicate)) {
				validationOk = compare(comparable, 1, comparableTo, 0);
			}
		} else {
			return NextValidationPolicy.CONTINUE;
		}

		if (!validationOk) {
			// Notify the error
			String bundleKey = hasCustomErrorMessage() ? getBundleKey()
					: getTypeName() + "." + predicate
							+ (!StringUtils.isBlank(comparisonProperty)
									? ".property"
									: "");
			// The message argument is the converted comparison value, for example the resolved
			// date for today().
			ValidationError error = property.addError(bundleKey).arg(
					"value", comparedTo);
			if (!StringUtils.isBlank(comparisonProperty)) {
				error.arg("otherPropertyName",
						((ValidatingField) property
								.getElementById(comparisonProperty)).getName());
			}
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}

	/**
	 * Passes when the sign of left.compareTo(right) equals either expected sign. Example: lteq
	 * accepts -1 or 0, so 5 against 7 gives -1 and passes, while 9 against 7 gives 1 and fails;
	 * the strict predicates pass the same sign twice.
	 */
	private static boolean compare(Comparable left, int result1, Comparable right, int result2) {
		int sgn = Integer.signum(left.compareTo(right));
		if (sgn == result1 || sgn == result2)
			return true;
		return false;
	}

	private static final String EQ = "eq";

	private static final String NEQ = "neq";

	private static final String LT = "lt";

	private static final String LTEQ = "lteq";

	private static final String GT = "gt";

	private static final String GTEQ = "gteq";
}
