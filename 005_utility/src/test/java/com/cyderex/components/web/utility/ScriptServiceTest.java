/*
 * Runs Groovy scripts through ScriptService and reads their results as result or result.<output>.
 * One case declares inputs and outputs in comment lines of the script and uses properties, the
 * session and setResultCode. The other binds inputs with ScriptInput elements and returns the
 * script's value.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsTheScriptOnContextValuesAndReturnsItsOutputs() throws Exception {
		RTXManager manager = new RTXManager(folder.getRoot());
		// The variables named by @input are read from calc.price and calc.qty. properties exposes
		// the Property values, and sessionContext exposes the session scope.
		ScriptService service = new ScriptService("calc", manager, DocumentHelper.parseText("<ScriptService><Script>"
				+ "// @input price, qty\n// @output total, note\n"
				+ "total = (price as BigDecimal) * (qty as BigDecimal)\n"
				+ "note = properties.currency + ' ' + total + ' for ' + sessionContext.user\n"
				+ "if (total > 100) setResultCode('large')\n"
				+ "</Script><Property name='currency' value='EUR'/></ScriptService>").getRootElement());
		Map<String, Object> params = new HashMap<String, Object>();
		// price comes as a one-element array and qty as a plain string; both bind as single
		// values.
		params.put("calc.price", new String[] { "12.50" });
		params.put("calc.qty", "10");
		ScopedContext session = new ScopedContext();
		NavigationContext context = new DefaultNavigationContext(manager, params, session);
		// The user is put in session scope, which is where the script reads it from.
		context.set("user", "ann", Scope.SESSION);
		DefaultOperationBean bean = (DefaultOperationBean) service.execute(context);

		// 12.50 * 10 = 125.00 exceeds 100, so the script's setResultCode replaces the default
		// success.
		assertEquals("large", bean.getResultCode());
		// Outputs keep the types the script gave them; the product keeps the scale of 2 from
		// 12.50.
		assertEquals(new BigDecimal("125.00"), service.computeParameterValue("result.total", context));
		assertEquals("EUR 125.00 for ann", service.computeParameterValue("result.note", context));
	}

	@Test
	public void bindsScriptInputsAndReturnsTheValueWhenNoOutputsAreDeclared() throws Exception {
		RTXManager manager = new RTXManager(folder.getRoot());
		// Without @output, the script's value is the result. Each ScriptInput binds a context id
		// to a script variable.
		ScriptService service = new ScriptService("up", manager, DocumentHelper.parseText("<ScriptService>"
				+ "<Script>word.toUpperCase() * times.toInteger()</Script>"
				+ "<ScriptInput id='in.w' name='word'/><ScriptInput id='in.n' name='times'/></ScriptService>").getRootElement());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("in.w", new String[] { "ab" });
		params.put("in.n", "3");
		NavigationContext context = new DefaultNavigationContext(manager, params, new ScopedContext());

		// "ab" is upper-cased and repeated 3 times. The result is read before execute is called,
		// and execute still succeeds afterwards.
		assertEquals("ABABAB", service.computeParameterValue("result", context));
		assertEquals("success", ((DefaultOperationBean) service.execute(context)).getResultCode());
	}
}
