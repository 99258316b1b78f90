/*
 * Tests the session components against the test app's users and roles, with one manager shared by
 * all tests and one session scope per test instance. Each request builds a navigation context from
 * name/value pairs over that scope, so whatever a service stores in the session is visible to
 * later requests in the same test. The tests cover storing and reading context parameters, login
 * by password and by token, logout with session clearing or invalidation, and switching the user
 * to another role.
 */
package com.cyderex.components.web.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.components.web.session.beans.ChangeRoleBean;
import com.cyderex.components.web.session.beans.LoginBean;
import com.cyderex.components.web.session.beans.LogoutBean;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** Rows (the app's rows.xml): alice (roles Admin, Editor; default Admin), bob (Guest), carol (Partner, in another model). */
public class SessionTest {

	private static final File APP = new File("src/test/resources/app");

	/**
	 * Static, so all tests share one manager built once over the app folder.
	 */
	private static final RTXManager MANAGER = new RTXManager(APP);

	/**
	 * JUnit creates a new instance for each test method, so each test starts with an empty session
	 * scope, while requests within one test share it.
	 */
	private final ScopedContext session = new ScopedContext();

	static Element descr(String xml) throws Exception {
		return DocumentHelper.parseText("<Component>" + xml + "</Component>").getRootElement();
	}

	/**
	 * Pairs go into the request map, so request("in.username", "alice") gives {in.username=alice},
	 * and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	NavigationContext request(String... params) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return new DefaultNavigationContext(MANAGER, map, session);
	}

	@Test
	public void setAndGetContextAcrossRequests() throws Exception {
		SetContextService set = new SetContextService("set", MANAGER, descr(
				"<ContextParameters>lang|a.b</ContextParameters><Reset>true</Reset>"));
		GetContextService get = new GetContextService("get", MANAGER, descr("<ContextParameters>lang|a.b</ContextParameters>"));
		set.execute(request("set.lang", "it", "set.a.b", "x"));
		DefaultOperationBean bean = (DefaultOperationBean) get.execute(request());
		assertEquals("it", bean.get("lang"));
		// The dot of a.b becomes an underscore in the bean, so its value is read as a_b.
		assertEquals("x", bean.get("a_b"));
		// $$NULL$$ clears lang, and because Reset is set, a.b, which is absent from this request,
		// reads back as null too.
		set.execute(request("set.lang", "$$NULL$$"));
		assertNull(get.computeParameterValue("lang", request()));
		assertNull(get.computeParameterValue("a.b", request()));
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		LoginService login = new LoginService("in", MANAGER, descr(""));
		LoginBean wrong = (LoginBean) login.execute(request("in.username", "alice", "in.password", "nope"));
		assertEquals("error", wrong.get("resultCode"));
		// An empty password is rejected as well, even for an existing user.
		assertEquals("error", ((LoginBean) login.execute(request("in.username", "alice", "in.password", ""))).get("resultCode"));
		// Neither failed attempt stored a user in the session.
		assertNull(session.get("UserCtxParam"));

		NavigationContext ctx = request("in.username", "alice", "in.password", "secret");
		LoginBean right = (LoginBean) login.execute(ctx);
		assertEquals("success", right.get("resultCode"));
		// A successful login names alice's default module and lists her roles. It also sets the
		// landing link and stores her user oid and default role oid, both 1, in the session.
		assertEquals("adminArea", right.getModelElement());
		assertArrayEquals(new String[] { "Admin", "Editor" }, right.getRoleNames());
		assertEquals("adminHome.link", ctx.getStatus().getLinkId());
		assertEquals("1", session.get("UserCtxParam"));
		assertEquals("1", session.get("RoleCtxParam"));

		// the token the login gave signs the same user in again
		LoginBean byToken = (LoginBean) login.execute(request("in.token", right.getToken()));
		assertEquals("alice", byToken.getUsername());

		// carol's default module lies in another model: the bean names that model's module and carol,
		// and her choice to be remembered is kept
		NavigationContext otherCtx = request("in.username", "carol", "in.password", "pw3", "in.rememberCredentials", "true");
		LoginBean other = (LoginBean) login.execute(otherCtx);
		assertEquals("other:partnerArea", other.getModelElement());
		assertEquals("carol", other.getUsername());
		// The remember-credentials choice is kept as Boolean.TRUE in the request scope.
		assertEquals(Boolean.TRUE, otherCtx.get("com.cyderex.rtx.REMEMBER_CREDENTIAL", Scope.REQUEST));
	}

	@Test
	public void logoutClearsTheUser() throws Exception {
		// Starts as a logged-in user 1, so the logout has a user to clear.
		session.set("UserCtxParam", "1");
		NavigationContext ctx = request();
		LogoutBean bean = (LogoutBean) new LogoutService("out", MANAGER, descr("<SiteView>publicSV</SiteView>")).execute(ctx);
		assertEquals("publicSV", bean.getModelElement());
		// The user parameter is reset to 0 rather than removed, and the request is flagged to
		// clear the session.
		assertEquals("0", session.get("UserCtxParam"));
		assertEquals(Boolean.TRUE, ctx.get("CLEAR_SESSION", Scope.REQUEST));

		// to a site view of another model the session is still invalidated
		NavigationContext other = request();
		new LogoutService("out2", MANAGER, descr("<SiteView>other.home</SiteView><InvalidateSession>true</InvalidateSession>")).execute(other);
		// With InvalidateSession set, the request carries the INVALIDATE_SESSION flag.
		assertEquals(Boolean.TRUE, other.get("INVALIDATE_SESSION", Scope.REQUEST));
	}

	@Test
	public void changeRoleToAnotherRoleOfTheUser() throws Exception {
		ChangeRoleService change = new ChangeRoleService("cr", MANAGER, descr("<Query class=\"Role\">"
				+ "<Output attribute=\"modelElementID\"/><AttributeCondition id=\"r\" attribute=\"roleOID\" input=\"roleOID\"/>"
				+ "<AttributeCondition id=\"u\" path=\"Role2User\" attribute=\"userOID\" input=\"userOID\"/></Query>"));
		// userOid and roleOid feed the query's input conditions, and role 2 is held by user 1,
		// with editArea as its module.
		NavigationContext ctx = request("cr.userOid", "1", "cr.roleOid", "2");
		ChangeRoleBean bean = (ChangeRoleBean) change.execute(ctx);
		assertEquals("success", bean.get("resultCode"));
		assertEquals("editArea", bean.getModelElement());
		// The session's role parameter now holds the new role oid, and the status link points at
		// that role's home link.
		assertEquals("2", session.get("RoleCtxParam"));
		assertEquals("editHome.link", ctx.getStatus().getLinkId());
		// alice does not hold the Guest role
		assertEquals("error", ((ChangeRoleBean) change.execute(request("cr.userOid", "1", "cr.roleOid", "3"))).get("resultCode"));
	}
}
