package com.cyderex.components.web.utility;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates an arithmetic expression with named variables, in double or in BigDecimal arithmetic.
 * <p>
 * Syntax, loosest binding first: {@code a || b}, {@code a && b}, comparisons ({@code == != < <= > >=}),
 * {@code + -}, {@code * / %}, unary {@code - !}, power {@code ^} (right-associative), then numbers,
 * variables, parentheses and function calls. Comparisons and logical operators give 1 or 0; any
 * value other than 0 counts as true.
 * <p>
 * A variable holds a number or a vector (an array of numbers). A vector can only be reduced by
 * the functions sum, avg, min, max, count (which take any mix of numbers and vectors); the other
 * function is sqrt.
 * <p>
 * Double arithmetic follows Java (division by zero gives Infinity or NaN); BigDecimal arithmetic
 * divides with 34 significant digits, takes whole powers only and throws ArithmeticException on
 * division by zero. Errors in the expression, unknown names and misuse of vectors throw
 * ArithmeticException (a malformed number NumberFormatException).
 */
public class ExpressionEvaluator {

	private static final MathContext MC = MathContext.DECIMAL128;

	private final String expression;

	private final Map<String, Object> variables = new HashMap<String, Object>();

	/** Position in the expression while parsing. */
	private int pos;

	/** True while evaluating in BigDecimal arithmetic. */
	private boolean decimal;

	public ExpressionEvaluator(String expression) {
		this.expression = expression;
	}

	/** Binds a name to a number (Number) or a vector (an array of numbers). */
	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	public static BigDecimal parseBigDecimal(String text) {
		return new BigDecimal(text.trim());
	}

	public static Double parseDouble(String text) {
		return Double.valueOf(text.trim());
	}

	public static BigDecimal[] toBigDecimalArray(String[] texts) {
		BigDecimal[] values = new BigDecimal[texts.length];
		for (int i = 0; i < texts.length; i++) {
			values[i] = parseBigDecimal(texts[i]);
		}
		return values;
	}

	public static Double[] toDoubleArray(String[] texts) {
		Double[] values = new Double[texts.length];
		for (int i = 0; i < texts.length; i++) {
			values[i] = parseDouble(texts[i]);
		}
		return values;
	}

	/** The value of the expression in double arithmetic. */
	public Double getDoubleValue() {
		return (Double) evaluate(false);
	}

	/** The value of the expression in BigDecimal arithmetic. */
	public BigDecimal getBigDecimalValue() {
		return (BigDecimal) evaluate(true);
	}

	private Object evaluate(boolean inDecimal) {
		decimal = inDecimal;
		pos = 0;
		Object value = parseOr();
		skipBlanks();
		if (pos < expression.length()) {
			throw error("unexpected '" + expression.charAt(pos) + "'");
		}
		return scalar(value);
	}

	// ---- parsing, evaluating as it goes (numbers are Double or BigDecimal, vectors are List)

	private Object parseOr() {
		Object left = parseAnd();
		while (eat("||")) {
			Object right = parseAnd();
			left = bool(isTrue(left) || isTrue(right));
		}
		return left;
	}

	private Object parseAnd() {
		Object left = parseComparison();
		while (eat("&&")) {
			Object right = parseComparison();
			left = bool(isTrue(left) && isTrue(right));
		}
		return left;
	}

	private Object parseComparison() {
		Object left = parseSum();
		String op;
		while ((op = eatAny("==", "!=", "<=", ">=", "<", ">")) != null) {
			int c = compare(scalar(left), scalar(parseSum()));
			left = bool("==".equals(op) ? c == 0 : "!=".equals(op) ? c != 0 : "<=".equals(op) ? c <= 0
					: ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c > 0);
		}
		return left;
	}

	private Object parseSum() {
		Object left = parseProduct();
		String op;
		while ((op = eatAny("+", "-")) != null) {
			left = arith(op.charAt(0), left, parseProduct());
		}
		return left;
	}

	private Object parseProduct() {
		Object left = parseUnary();
		String op;
		while ((op = eatAny("*", "/", "%")) != null) {
			left = arith(op.charAt(0), left, parseUnary());
		}
		return left;
	}

	private Object parseUnary() {
		if (eat("-")) {
			return arith('-', number(0), parseUnary());
		}
		if (eat("!")) {
			return bool(!isTrue(parseUnary()));
		}
		return parsePower();
	}

	private Object parsePower() {
		Object base = parsePrimary();
		if (eat("^")) {
			Object exponent = scalar(parseUnary());
			return decimal ? ((BigDecimal) scalar(base)).pow(((BigDecimal) exponent).intValueExact(), MC)
					: (Object) Double.valueOf(Math.pow((Double) scalar(base), (Double) exponent));
		}
		return base;
	}

	private Object parsePrimary() {
		if (eat("(")) {
			Object value = parseOr();
			expect(")");
			return value;
		}
		int start = pos;
		while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
			pos++;
		}
		if (pos > start) {
			return number(expression.substring(start, pos));
		}
		if (pos < expression.length() && Character.isJavaIdentifierStart(expression.charAt(pos))) {
			while (pos < expression.length() && Character.isJavaIdentifierPart(expression.charAt(pos))) {
				pos++;
			}
			String name = expression.substring(start, pos);
			if (eat("(")) {
				List<Object> args = new ArrayList<Object>();
				if (!eat(")")) {
					do {
						args.add(parseOr());
					} while (eat(","));
					expect(")");
				}
				return function(name, args);
			}
			return variable(name);
		}
		throw error(pos < expression.length() ? "unexpected '" + expression.charAt(pos) + "'" : "unexpected end");
	}

	private Object variable(String name) {
		if (!variables.containsKey(name)) {
			throw error("unknown variable '" + name + "'");
		}
		Object value = variables.get(name);
		if (value instanceof Object[]) {
			List<Object> vector = new ArrayList<Object>();
			for (Object element : (Object[]) value) {
				vector.add(number(element));
			}
			return vector;
		}
		return number(value);
	}

	private Object function(String name, List<Object> args) {
		if ("sqrt".equals(name)) {
			if (args.size() != 1) {
				throw error("sqrt() takes 1 argument");
			}
			return number(Double.valueOf(Math.sqrt(((Number) scalar(args.get(0))).doubleValue())));
		}
		if (!"sum".equals(name) && !"avg".equals(name) && !"min".equals(name) && !"max".equals(name)
				&& !"count".equals(name)) {
			throw error("unknown function '" + name + "'");
		}
		List<Object> values = new ArrayList<Object>();
		for (Object arg : args) {
			if (arg instanceof List) {
				values.addAll((List<?>) arg);
			} else {
				values.add(arg);
			}
		}
		if ("count".equals(name)) {
			return number(Integer.valueOf(values.size()));
		}
		if (values.isEmpty()) {
			throw error(name + "() of nothing");
		}
		Object result = values.get(0);
		for (int i = 1; i < values.size(); i++) {
			Object v = values.get(i);
			if ("sum".equals(name) || "avg".equals(name)) {
				result = arith('+', result, v);
			} else if ("min".equals(name) ? compare(v, result) < 0 : compare(v, result) > 0) {
				result = v;
			}
		}
		return "avg".equals(name) ? arith('/', result, number(Integer.valueOf(values.size()))) : result;
	}

	// ---- arithmetic on Double or BigDecimal

	private Object arith(char op, Object a, Object b) {
		Object x = scalar(a);
		Object y = scalar(b);
		if (decimal) {
			BigDecimal p = (BigDecimal) x;
			BigDecimal q = (BigDecimal) y;
			switch (op) {
			case '+':
				return p.add(q);
			case '-':
				return p.subtract(q);
			case '*':
				return p.multiply(q);
			case '/':
				return p.divide(q, MC);
			default:
				return p.remainder(q);
			}
		}
		double p = (Double) x;
		double q = (Double) y;
		switch (op) {
		case '+':
			return Double.valueOf(p + q);
		case '-':
			return Double.valueOf(p - q);
		case '*':
			return Double.valueOf(p * q);
		case '/':
			return Double.valueOf(p / q);
		default:
			return Double.valueOf(p % q);
		}
	}

	private int compare(Object a, Object b) {
		return decimal ? ((BigDecimal) a).compareTo((BigDecimal) b) : Double.compare((Double) a, (Double) b);
	}

	private boolean isTrue(Object value) {
		Object x = scalar(value);
		return decimal ? ((BigDecimal) x).signum() != 0 : ((Double) x).doubleValue() != 0;
	}

	private Object bool(boolean value) {
		return number(Integer.valueOf(value ? 1 : 0));
	}

	/** A number (or its text) in the current arithmetic. */
	private Object number(Object value) {
		return decimal ? new BigDecimal(value.toString()) : (Object) Double.valueOf(value.toString());
	}

	private Object scalar(Object value) {
		if (value instanceof List) {
			throw error("a vector needs sum, avg, min, max or count");
		}
		return value;
	}

	// ---- scanning

	private void skipBlanks() {
		while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
			pos++;
		}
	}

	private boolean eat(String token) {
		skipBlanks();
		if (expression.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	/** Eats the first of the tokens that comes next and returns it, or returns null. */
	private String eatAny(String... tokens) {
		for (String token : tokens) {
			if (eat(token)) {
				return token;
			}
		}
		return null;
	}

	private void expect(String token) {
		if (!eat(token)) {
			throw error("'" + token + "' expected");
		}
	}

	private ArithmeticException error(String message) {
		return new ArithmeticException(message + " at position " + pos + " of: " + expression);
	}
}
