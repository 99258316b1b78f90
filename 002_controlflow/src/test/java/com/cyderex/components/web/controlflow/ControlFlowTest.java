/*
 * Tests the control-flow operation components: null checks, switches on codes or roles, loops over
 * an array, jumps that save a request and restore it in a later request, and parameter collectors.
 * Every request comes from request and shares the one session ScopedContext held by the test
 * instance. State a component keeps in the session, such as the loop position or a jump history,
 * therefore carries from one execute to the next within a test. Results are read from the
 * operation bean, mostly its resultCode through code.
 */
package com.cyderex.components.web.controlflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.components.web.controlflow.beans.SwitchBean;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;


import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class ControlFlowTest {

	private static final File APP = new File("src/test/resources/app");

	private final RTXManager manager = new RTXManager(APP);

	/**
	 * Shared by every request of one test. JUnit makes a new instance for each test method, so
	 * each test starts with an empty session.
	 */
	private final ScopedContext session = new ScopedContext();

	static Element descr(String xml) throws Exception {
		// Wraps the given children in a Component element, so callers pass only the inner
		// elements, or an empty string for none.
		return DocumentHelper.parseText("<Component>" + xml + "</Component>").getRootElement();
	}

	/** A request of the test's session with the given name/value pairs. */
	NavigationContext request(Object... params) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		// Unlike ContentServicesTest.request, all requests built here share session.
		return new DefaultNavigationContext(manager, map, session);
	}

	static String code(Object bean) {
		// The bean must be a DefaultOperationBean, or the cast fails.
		return (String) ((DefaultOperationBean) bean).get("resultCode");
	}

	@Test
	public void isNotNullOnValueEmptyStringAndArray() throws Exception {
		// With EmptyStringAsNull, an empty string counts as null. An array passes when some entry
		// is non-empty, as { "", "x" } does, and fails when none is, as { null, "" }.
		IsNotNullService service = new IsNotNullService("n", manager, descr("<EmptyStringAsNull>true</EmptyStringAsNull>"));
		assertEquals("success", code(service.execute(request("n.isnotnull", "abc"))));
		assertEquals("error", code(service.execute(request("n.isnotnull", ""))));
		assertEquals("error", code(service.execute(request("n.isnotnull", new String[] { null, "" }))));
		assertEquals("success", code(service.execute(request("n.isnotnull", new String[] { "", "x" }))));
	}

	@Test
	public void switchOnCases() throws Exception {
		// Each Code adds a case. A matching value gives success followed by a dot and the code,
		// and an unknown value gives error.
		SwitchService service = new SwitchService("sw", manager, descr("<Code>a</Code><Code>b</Code>"));
		assertEquals("success.b", code(service.execute(request("sw.switch", "b"))));
		assertEquals("error", code(service.execute(request("sw.switch", "z"))));
		// A component with no Code elements, given a one-element array holding an empty string,
		// returns success.<EMPTY> and keeps the empty string as its switch value.
		SwitchBean empty = (SwitchBean) new SwitchService("e", manager, descr("")).execute(request("e.switch", new String[] { "" }));
		assertEquals("success.<EMPTY>", code(empty));
		assertEquals("", empty.getSwitch());
	}

	/** Role mode: the role (request value, else the session's RoleCtxParam) is named in the database (rows.xml: 1 Admin, 2 Editor). */
	@Test
	public void switchOnRoles() throws Exception {
		// In role mode the result code carries the role's name from the database, not its key, and
		// only Editor has an outgoing link.
		SwitchService service = new SwitchService("sw", manager, descr(
				"<SwitchOnRoles>true</SwitchOnRoles><OutgoingLink code=\"success.Editor\" to=\"editPage\"/>"));
		// No sw.switch value is given, so the role key 2 comes from the session's RoleCtxParam.
		session.set("RoleCtxParam", "2");
		SwitchBean bean = (SwitchBean) service.execute(request());
		assertEquals("success.Editor", code(bean));
		assertEquals("2", bean.getSwitch());
		// Admin has no link of its own
		assertEquals("error", code(service.execute(request("sw.switch", "1"))));
	}

	@Test
	public void loopStepsOverTheArrayThenEnds() throws Exception {
		// The secondary array ids is stepped in parallel with the main array l.array.
		LoopService service = new LoopService("l", manager, descr("<SecondaryArray id=\"ids\"/>"));
		NavigationContext ctx = request("l.array", new String[] { "a", "b" }, "ids", new String[] { "1" });
		// The first call gives a and ids' first entry, 1. The second call gives b with ids null,
		// since ids has only one entry. The third call finds the array used up and returns
		// success.end.
		DefaultOperationBean first = (DefaultOperationBean) service.execute(ctx);
		assertEquals("success.next", code(first));
		assertEquals("a", first.get("next"));
		assertEquals("1", first.get("ids"));
		DefaultOperationBean second = (DefaultOperationBean) service.execute(ctx);
		assertEquals("b", second.get("next"));
		assertNull(second.get("ids"));
		assertEquals("success.end", code(service.execute(ctx)));
		// the next request starts a new loop
		assertEquals(0, ((DefaultOperationBean) service.execute(request("l.array", new String[] { "c" }))).get("index"));
	}

	@Test
	public void jumpAndReturnAcrossRequests() throws Exception {
		// The forward jump goes to landing collector col and records back as the collector to
		// return to. The backward jump hands the value of y on under the name result.
		JumpEventService forward = new JumpEventService("fwd", manager, descr(
				"<Direction>forward</Direction><LandingCollector>col</LandingCollector><BackCollector>back</BackCollector>"));
		JumpEventService backward = new JumpEventService("bwd", manager, descr(
				"<Direction>backward</Direction><BackwardParameter id=\"y\" name=\"result\"/>"));
		ParameterCollectorService back = new ParameterCollectorService("back", manager, descr(
				"<Parameter id=\"res\" name=\"result\"/>"));

		// Forwarding saves this request in the session under a history key and puts that key, h1,
		// into request scope.
		NavigationContext first = request("x", "42");
		assertEquals("forward.col", code(forward.execute(first)));
		String history = first.getString("history", com.cyderex.rtx.context.Scope.REQUEST);
		assertEquals("h1", history);
		// the session is passivated and restored between the requests
		session.set(history, SerializationUtils.clone((Serializable) session.get(history)));

		// The backward jump with history h1 gives forward.back, aimed at the back collector. That
		// collector reads result, which carries y's value done. The saved request value x, 42, is
		// restored, and the session entry is then gone.
		NavigationContext second = request("history", history, "y", "done");
		assertEquals("forward.back", code(backward.execute(second)));
		DefaultOperationBean restored = (DefaultOperationBean) back.execute(second);
		assertEquals("done", restored.get("res"));
		assertEquals("42", second.getString("x", com.cyderex.rtx.context.Scope.REQUEST));
		assertNull(session.get(history));

		// With the session entry already removed, another backward jump on h1 gives plain success.
		assertEquals("success", code(backward.execute(request("history", history))));

		// no back collector: no return point; no target and no landing collector: error
		NavigationContext third = request();
		assertEquals("forward.col", code(new JumpEventService("plain", manager, descr(
				"<Direction>forward</Direction><LandingCollector>col</LandingCollector>")).execute(third)));
		assertNull(third.getString("history", com.cyderex.rtx.context.Scope.REQUEST));
		assertEquals("error", code(new JumpEventService("none", manager, descr("<Direction>forward</Direction>")).execute(request())));
	}

	@Test
	public void collectorTakesRequestValuesAndDefaults() throws Exception {
		// The element text dflt is p2's value when the request has none for it, while p1 takes the
		// request value v1.
		ParameterCollectorService service = new ParameterCollectorService("c", manager, descr(
				"<Parameter id=\"p1\"/><Parameter id=\"p2\">dflt</Parameter>"));
		DefaultOperationBean bean = (DefaultOperationBean) service.execute(request("p1", "v1"));
		assertEquals("v1", bean.get("p1"));
		assertEquals("dflt", bean.get("p2"));
	}
}
