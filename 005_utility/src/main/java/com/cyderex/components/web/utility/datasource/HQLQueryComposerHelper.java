/*
 * Maps configuration words to the HQL text that HQLQueryComposer puts into a query. getHQLFunction
 * turns an aggregate name or a type name into an HQLFunction that wraps a select or key field.
 * getHQLCondition turns a predicate name, with an optional IgnoreCase suffix, into an
 * HQLCondition. An HQLCondition gives the operator and its named placeholder, lowers the field
 * when case is ignored, and shapes the bound value the same way.
 */
package com.cyderex.components.web.utility.datasource;

import com.cyderex.rtx.RTXException;

import org.apache.commons.lang.StringUtils;

/**
 * The HQL fragments of HQLQueryComposer: aggregate and key functions that wrap a field, and the
 * condition predicates listed in GetDomainModelService.ATTR_PREDICATE_VALUES.
 */
public class HQLQueryComposerHelper {

	/**
	 * Wraps a field: an aggregate (avg, count, max, min, sum), str() for a non-string key part,
	 * or nothing.
	 */
	public static class HQLFunction {
		/**
		 * A null name leaves the field as it is; otherwise decorateField wraps it, so "sum" turns
		 * "e.salary" into "sum(e.salary)".
		 */
		private final String name;

		HQLFunction(String name) {
			this.name = name;
		}

		public String decorateField(String field) {
			return name == null ? field : name + "(" + field + ")";
		}
	}

	/**
	 * One predicate: the operator with its placeholder, the case folding of field and value, and
	 * the % wildcards of the begins/contains/ends forms.
	 */
	public static class HQLCondition {
		/**
		 * operator is the HQL text that follows the field. A null valuePrefix marks a unary
		 * operator that takes no parameter, and arrayValue makes the parameter a list in
		 * parentheses.
		 */
		private final String operator;
		private final boolean ignoreCase;
		private final String valuePrefix;
		private final String valueSuffix;
		private final boolean arrayValue;

		HQLCondition(String operator, boolean ignoreCase, String valuePrefix, String valueSuffix, boolean arrayValue) {
			this.operator = operator;
			this.ignoreCase = ignoreCase;
			this.valuePrefix = valuePrefix;
			this.valueSuffix = valueSuffix;
			this.arrayValue = arrayValue;
		}

		/**
		 * typeName is not used here. Only the ignoreCase flag decides whether the field is
		 * lowered, which matches the lowering of the value in decorateValue.
		 */
		public String decorateField(String field, String typeName) {
			return ignoreCase ? "lower(" + field + ")" : field;
		}

		/**
		 * For "gt" and placeholder p0 this gives "> :p0", for "eq" it gives "in (:p0)", and for
		 * "null" it gives just "is null", leaving no placeholder to bind.
		 */
		public String getCondition(String placeholder) {
			if (isUnaryOperator()) {
				return operator;
			}
			return arrayValue ? operator + " (:" + placeholder + ")" : operator + " :" + placeholder;
		}

		public boolean isUnaryOperator() {
			return valuePrefix == null;
		}

		public boolean supportsArrayValue() {
			return arrayValue;
		}

		/**
		 * Arrays are decorated element by element, recursively. With no case folding and empty
		 * affixes, the value keeps its type, so a BigDecimal stays numeric. Otherwise it becomes a
		 * string: "AN" under containsIgnoreCase becomes "%an%".
		 */
		public Object decorateValue(Object typedValue) {
			if (typedValue instanceof Object[]) {
				Object[] values = (Object[]) typedValue;
				Object[] result = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					result[i] = decorateValue(values[i]);
				}
				return result;
			}
			if (typedValue == null || (!ignoreCase && valuePrefix.length() == 0 && valueSuffix.length() == 0)) {
				return typedValue;
			}
			String value = valuePrefix + typedValue + valueSuffix;
			return ignoreCase ? value.toLowerCase() : value;
		}
	}

	/**
	 * Every call that needs no wrapping shares this instance, which holds nothing but its null
	 * name.
	 */
	private static final HQLFunction IDENTITY = new HQLFunction(null);

	/**
	 * Aggregate names match case-sensitively, so "SUM", or any type name other than "string", gets
	 * str().
	 */
	public static HQLFunction getHQLFunction(String name) {
		if (StringUtils.isBlank(name) || "string".equalsIgnoreCase(name)) {
			return IDENTITY;
		}
		if ("avg".equals(name) || "count".equals(name) || "max".equals(name) || "min".equals(name)
				|| "sum".equals(name)) {
			return new HQLFunction(name);
		}
		// a type name: a non-string key part is turned into a string for concat()
		return new HQLFunction("str");
	}

	public static HQLCondition getHQLCondition(String predicate) throws RTXException {
		// A null predicate is read as empty and ends in the exception. gt, gteq, lt and lteq have
		// no IgnoreCase form and throw as well. The not-prefix test picks "not like" only for the
		// negated pattern forms, because notNull and notEmpty are matched before like is used.
		// Example: "notContainsIgnoreCase" gives ignoreCase true and base "notContains", hence
		// "not like" with % on both sides.
		boolean ignoreCase = StringUtils.endsWith(predicate, "IgnoreCase");
		String base = StringUtils.removeEnd(StringUtils.defaultString(predicate), "IgnoreCase");
		String like = base.startsWith("not") ? "not like" : "like";
		if ("null".equals(base)) {
			return new HQLCondition("is null", false, null, null, false);
		} else if ("notNull".equals(base)) {
			return new HQLCondition("is not null", false, null, null, false);
		} else if ("empty".equals(base)) {
			return new HQLCondition("= ''", false, null, null, false);
		} else if ("notEmpty".equals(base)) {
			return new HQLCondition("<> ''", false, null, null, false);
		} else if ("eq".equals(base)) {
			return new HQLCondition("in", ignoreCase, "", "", true);
		} else if ("neq".equals(base)) {
			return new HQLCondition("not in", ignoreCase, "", "", true);
		} else if ("gt".equals(base) && !ignoreCase) {
			return new HQLCondition(">", false, "", "", false);
		} else if ("gteq".equals(base) && !ignoreCase) {
			return new HQLCondition(">=", false, "", "", false);
		} else if ("lt".equals(base) && !ignoreCase) {
			return new HQLCondition("<", false, "", "", false);
		} else if ("lteq".equals(base) && !ignoreCase) {
			return new HQLCondition("<=", false, "", "", false);
		} else if ("beginsWith".equals(base) || "notBeginsWith".equals(base)) {
			return new HQLCondition(like, ignoreCase, "", "%", false);
		} else if ("contains".equals(base) || "notContains".equals(base)) {
			return new HQLCondition(like, ignoreCase, "%", "%", false);
		} else if ("endsWith".equals(base) || "notEndsWith".equals(base)) {
			return new HQLCondition(like, ignoreCase, "%", "", false);
		}
		throw new RTXException("Unknown condition predicate '" + predicate + "'");
	}
}
