/*
 * Evaluates MathService expressions over request values and checks the typed result produced for
 * each ResultType.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class MathServiceTest {

	private final RTXManager manager = new RTXManager(new File("target"));

	/**
	 * A new service is built per call, so each expression gets its own configuration. MathVariable
	 * maps the context key in.a to the variable a and in.v to the vector v, and the result is read
	 * only after execute reports success.
	 */
	private Object compute(String resultType, String expression, Map<String, Object> params) throws Exception {
		MathService service = new MathService("m", manager, DocumentHelper.parseText("<MathService><ResultType>"
				+ resultType + "</ResultType><DefaultExpression>" + expression + "</DefaultExpression>"
				+ "<MathVariable id='in.a'>a</MathVariable><MathVariable id='in.v'>v</MathVariable>"
				+ "</MathService>").getRootElement());
		NavigationContext context = new DefaultNavigationContext(manager, params, new ScopedContext());
		HybridComponentBean bean = (HybridComponentBean) service.execute(context);
		assertEquals("success", bean.getResultCode());
		return service.computeParameterValue("result", context);
	}

	@Test
	public void computesIntegerDecimalBooleanAndVectorResults() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// a is 7, and v is the vector 0.1, 0.2, 4.
		params.put("in.a", "7");
		params.put("in.v", new String[] { "0.1", "0.2", "4" });

		// -(7 + 4) / 2 is -5.5, which comes back as the integer -5.
		assertEquals(Integer.valueOf(-5), compute("integer", "-(a + max(v)) / 2", params));
		// 0.1 + 0.2 + 4 - 4 gives exactly 0.3, with no binary rounding error.
		assertEquals(new BigDecimal("0.3"), compute("decimal", "sum(v) - 4", params));
		// 7 % 2 is 1 and v has three values; &amp;&amp; is the XML escape of &&.
		assertEquals(Boolean.TRUE, compute("boolean", "a % 2 == 1 &amp;&amp; count(v) > 2", params));
		// ^ groups to the right, so 2 ^ 9 - 500 = 12, whereas left grouping would give 64 - 500.
		// An empty ResultType yields a Double.
		assertEquals(Double.valueOf(12.0), compute("", "2 ^ 3 ^ 2 - 500", params));
		// m.expr replaces the DefaultExpression, giving 0.1 * 7 = 0.7.
		params.put("m.expr", "min(v) * a");
		assertEquals(new BigDecimal("0.7"), compute("decimal", "0", params));
	}
}
