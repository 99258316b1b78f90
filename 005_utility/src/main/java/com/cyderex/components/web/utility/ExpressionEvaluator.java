package com.cyderex.components.web.utility;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates an arithmetic expression with named variables, in double or in BigDecimal arithmetic.
 * <p>
 * Syntax, loosest binding first: {@code a || b}, {@code a && b}, comparisons ({@code == != < <= > >=}),
 * {@code + -}, {@code * / %}, unary {@code - + !}, power {@code ^} (right-associative), then numbers,
 * variables, {@code pi}, {@code e}, {@code true}, {@code false}, parentheses and function calls.
 * Comparisons and logical operators give 1 or 0; any value other than 0 counts as true.
 * <p>
 * A variable holds a number or a vector (an array of numbers). A vector can only be reduced by
 * the functions sum, avg, min, max, count (which take any mix of numbers and vectors); the other
 * functions are abs, sqrt, exp, ln, log10, sin, cos, tan, floor, ceil, round(x[, scale]), pow(x, y)
 * and if(condition, then, else).
 * <p>
 * Double arithmetic follows Java (division by zero gives Infinity or NaN); BigDecimal arithmetic
 * divides with 34 significant digits and throws ArithmeticException on division by zero. Errors in
 * the expression, unknown names and misuse of vectors throw ArithmeticException.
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

	public static double[] toDoubleArray(String[] texts) {
		double[] values = new double[texts.length];
		for (int i = 0; i < texts.length; i++) {
			values[i] = parseDouble(texts[i]).doubleValue();
		}
		return values;
	}

	/** The value of the expression in double arithmetic. */
	public Double getDoubleValue() {
		return Double.valueOf(((Number) evaluate(false)).doubleValue());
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
		while (true) {
			String op = eat("==") ? "==" : eat("!=") ? "!=" : eat("<=") ? "<=" : eat(">=") ? ">="
					: eat("<") ? "<" : eat(">") ? ">" : null;
			if (op == null) {
				return left;
			}
			int c = compare(scalar(left), scalar(parseSum()));
			boolean result = "==".equals(op) ? c == 0 : "!=".equals(op) ? c != 0 : "<=".equals(op) ? c <= 0
					: ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c > 0;
			left = bool(result);
		}
	}

	private Object parseSum() {
		Object left = parseProduct();
		while (true) {
			if (eat("+")) {
				left = arith('+', left, parseProduct());
			} else if (eat("-")) {
				left = arith('-', left, parseProduct());
			} else {
				return left;
			}
		}
	}

	private Object parseProduct() {
		Object left = parseUnary();
		while (true) {
			if (eat("*")) {
				left = arith('*', left, parseUnary());
			} else if (eat("/")) {
				left = arith('/', left, parseUnary());
			} else if (eat("%")) {
				left = arith('%', left, parseUnary());
			} else {
				return left;
			}
		}
	}

	private Object parseUnary() {
		if (eat("-")) {
			return arith('-', number(0), parseUnary());
		}
		if (eat("+")) {
			return scalar(parseUnary());
		}
		if (eat("!")) {
			return bool(!isTrue(parseUnary()));
		}
		return parsePower();
	}

	private Object parsePower() {
		Object base = parsePrimary();
		if (eat("^")) {
			return power(scalar(base), scalar(parseUnary()));
		}
		return base;
	}

	private Object parsePrimary() {
		skipBlanks();
		if (eat("(")) {
			Object value = parseOr();
			expect(")");
			return value;
		}
		int start = pos;
		if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
			while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
				pos++;
			}
			if (pos < expression.length() && (expression.charAt(pos) == 'e' || expression.charAt(pos) == 'E')) {
				int mark = pos++;
				if (pos < expression.length() && (expression.charAt(pos) == '+' || expression.charAt(pos) == '-')) {
					pos++;
				}
				if (pos < expression.length() && Character.isDigit(expression.charAt(pos))) {
					while (pos < expression.length() && Character.isDigit(expression.charAt(pos))) {
						pos++;
					}
				} else {
					pos = mark;
				}
			}
			String text = expression.substring(start, pos);
			try {
				return decimal ? (Object) new BigDecimal(text) : (Object) Double.valueOf(text);
			} catch (NumberFormatException e) {
				throw error("bad number '" + text + "'");
			}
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
		if (variables.containsKey(name)) {
			Object value = variables.get(name);
			if (value != null && value.getClass().isArray()) {
				List<Object> vector = new ArrayList<Object>();
				for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
					vector.add(number(java.lang.reflect.Array.get(value, i)));
				}
				return vector;
			}
			return number(value);
		}
		if ("pi".equals(name)) {
			return number(Double.valueOf(Math.PI));
		}
		if ("e".equals(name)) {
			return number(Double.valueOf(Math.E));
		}
		if ("true".equals(name)) {
			return bool(true);
		}
		if ("false".equals(name)) {
			return bool(false);
		}
		throw error("unknown variable '" + name + "'");
	}

	private Object function(String name, List<Object> args) {
		if ("sum".equals(name) || "avg".equals(name) || "min".equals(name) || "max".equals(name)
				|| "count".equals(name)) {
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
		if ("if".equals(name)) {
			checkArgs(name, args, 3);
			return isTrue(args.get(0)) ? args.get(1) : args.get(2);
		}
		if ("pow".equals(name)) {
			checkArgs(name, args, 2);
			return power(scalar(args.get(0)), scalar(args.get(1)));
		}
		if ("round".equals(name)) {
			if (args.size() != 1) {
				checkArgs(name, args, 2);
			}
			int scale = args.size() == 2 ? toDecimal(scalar(args.get(1))).intValue() : 0;
			BigDecimal rounded = toDecimal(scalar(args.get(0))).setScale(scale, RoundingMode.HALF_UP);
			return decimal ? (Object) rounded : (Object) Double.valueOf(rounded.doubleValue());
		}
		checkArgs(name, args, 1);
		Object x = scalar(args.get(0));
		if ("abs".equals(name)) {
			return decimal ? (Object) ((BigDecimal) x).abs() : (Object) Double.valueOf(Math.abs((Double) x));
		}
		if ("floor".equals(name) || "ceil".equals(name)) {
			RoundingMode mode = "floor".equals(name) ? RoundingMode.FLOOR : RoundingMode.CEILING;
			return decimal ? (Object) ((BigDecimal) x).setScale(0, mode)
					: (Object) Double.valueOf("floor".equals(name) ? Math.floor((Double) x) : Math.ceil((Double) x));
		}
		double d = ((Number) x).doubleValue();
		double r;
		if ("sqrt".equals(name)) {
			r = Math.sqrt(d);
		} else if ("exp".equals(name)) {
			r = Math.exp(d);
		} else if ("ln".equals(name)) {
			r = Math.log(d);
		} else if ("log10".equals(name)) {
			r = Math.log10(d);
		} else if ("sin".equals(name)) {
			r = Math.sin(d);
		} else if ("cos".equals(name)) {
			r = Math.cos(d);
		} else if ("tan".equals(name)) {
			r = Math.tan(d);
		} else {
			throw error("unknown function '" + name + "'");
		}
		return number(Double.valueOf(r));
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

	private Object power(Object base, Object exponent) {
		if (decimal) {
			BigDecimal b = (BigDecimal) base;
			BigDecimal e = (BigDecimal) exponent;
			if (e.signum() == 0 || e.stripTrailingZeros().scale() <= 0) {
				int n = e.intValueExact();
				return n >= 0 ? b.pow(n, MC) : BigDecimal.ONE.divide(b.pow(-n, MC), MC);
			}
			return number(Double.valueOf(Math.pow(b.doubleValue(), e.doubleValue())));
		}
		return Double.valueOf(Math.pow((Double) base, (Double) exponent));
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

	/** A number in the current arithmetic. */
	private Object number(Object value) {
		if (!(value instanceof Number)) {
			throw error("not a number: " + value);
		}
		if (decimal) {
			return value instanceof BigDecimal ? value : toDecimal(value);
		}
		return Double.valueOf(((Number) value).doubleValue());
	}

	private static BigDecimal toDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				throw new ArithmeticException("not a finite number: " + d);
			}
			return BigDecimal.valueOf(d);
		}
		return BigDecimal.valueOf(((Number) value).longValue());
	}

	private Object scalar(Object value) {
		if (value instanceof List) {
			throw error("a vector needs sum, avg, min, max or count");
		}
		return value;
	}

	private void checkArgs(String name, List<Object> args, int count) {
		if (args.size() != count) {
			throw error(name + "() takes " + count + " argument(s)");
		}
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

	private void expect(String token) {
		if (!eat(token)) {
			throw error("'" + token + "' expected");
		}
	}

	private ArithmeticException error(String message) {
		return new ArithmeticException(message + " at position " + pos + " of: " + expression);
	}
}
