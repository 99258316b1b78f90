package com.cyderex.components.web.utility;

import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The Class MathService is a component that takes an expression, a set of
 * parameters and computes a result.
 */
public class MathService extends AbstractViewComponentService implements OperationService {

	/** The default expression that might be overridden at runtime. */
	private final String defaultExpression;

	/** The result type: decimal, integer, boolean, or generic if omitted. */
	private final String resultType;

	/** The variables mapping Math var name with fully qualified context name. */
	private final Map<String, String> vars;


	/**
	 * Instantiates a new math service.
	 * @param id the id
	 * @param manager the manager
	 * @param descr the descriptor
	 * @throws RTXException if a parsing error occurs
	 */
	public MathService(String id, RTXManager manager, Element descr)
			throws RTXException {
		super(id, manager, descr);
		// Empty descriptor values become null, meaning no default expression and a generic double
		// result.
		this.defaultExpression = StringUtils.defaultIfEmpty(descr.valueOf("DefaultExpression"), null);
		this.resultType = StringUtils.defaultIfEmpty(descr.valueOf("ResultType"), null);
		Map<String, String> tempVars = new HashMap<String, String>();
		// The element text is the variable name used in the expression, and the id attribute is
		// the context key holding its value. A repeated name keeps the last key.
		for(Element mathVariable : DescriptorHelper.getChildren(descr, "MathVariable", false, this)) {
			tempVars.put(mathVariable.getText(), mathVariable.attributeValue("id"));
		}
		this.vars = Collections.unmodifiableMap(tempVars);
	}


	/**
	 * Creates the HybridComponentBean to be returned as result of the service.
	 * It executes the math and puts the result to the "result" output context.
	 *
	 * @see com.cyderex.rtx.components.AbstractViewComponentService#createResultBean(com.cyderex.rtx.context.NavigationContext)
	 */
	@Override
	public HybridComponentBean createResultBean(NavigationContext context) throws RTXException {
		HybridComponentBean bean = new HybridComponentBean();
		try {
			Object result = doMath(context);
			bean.put("result", result);
			bean.setData(result);
			bean.setDataSize(1);
			LogUtils.logDebug("result=", result, this);
		} catch (Throwable t) {
			logError("Could not execute math component service", t);
			// Inside an operation, errors yield a fresh bean with result code "error", dropping
			// any partial result. Elsewhere they are rethrown.
			if (context.getBoolean("com.cyderex.rtx.IN_OPERATION",
					Scope.REQUEST)){
				bean = new HybridComponentBean();
				bean.setResultCode("error");
			} else {
				throw new RTXException(t);
			}
		}
		return bean;
	}

	
	/**
	 * Evaluates the math expression.
	 * 
	 * @param context
	 *            the nav context
	 * @return the math return value
	 * @throws ArithmeticException
	 *             the arithmetic exception
	 * @throws NumberFormatException
	 *             the number format exception
	 */
	private Object doMath(NavigationContext context)
			throws ArithmeticException, NumberFormatException {
		String newExpr = context.getString(getId() + ".expr", Scope.REQUEST);
		// A request expression overrides the default; with neither, the result is null.
		if(StringUtils.isEmpty(newExpr)) {
			newExpr = this.defaultExpression;
		}
		if (newExpr == null) {
			return null;
		}
		ExpressionEvaluator evaluator = new ExpressionEvaluator(newExpr);
		for (Map.Entry<String, String> entry : vars.entrySet()) {
			String[] values = context.getStringArray(entry.getValue(), Scope.REQUEST);
			
			if (ArrayUtils.isEmpty(values)) {
				continue;
			}
			
			// A single blank value leaves the variable unbound. Several values are bound as a
			// vector.
			if (values.length == 1 && !StringUtils.isBlank(values[0])) {

				// Decimal results bind BigDecimal values so inputs are not converted through
				// double.
				if ("decimal".equals(resultType)) {
					evaluator.addVariable(entry.getKey(), ExpressionEvaluator.parseBigDecimal(values[0]));
				} else {
					evaluator.addVariable(entry.getKey(), ExpressionEvaluator.parseDouble(values[0]));
				}
				continue;	
			} 
							
			if (values.length > 1) {
				// Vector Case
				if ("decimal".equals(resultType)) {
					evaluator.addVariable(entry.getKey(), ExpressionEvaluator.toBigDecimalArray(values));
					
				} else {
					evaluator.addVariable(entry.getKey(), ExpressionEvaluator.toDoubleArray(values));
				}
			}
		}
		if ("decimal".equals(resultType)) {
			return evaluator.getBigDecimalValue();
		}
		

		// generic double value
		Double numericValue = evaluator.getDoubleValue();
		if ("boolean".equals(resultType)) {
			// Zero is false and every other value is true, NaN included.
			return numericValue.doubleValue() == 0 ? Boolean.FALSE : Boolean.TRUE;

		}

		if ("integer".equals(resultType)) {
			// intValue truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Out-of-range values
			// clamp to the int limits, and NaN gives 0.
			return new Integer(numericValue.intValue());
		}

		return numericValue;
	}
}
