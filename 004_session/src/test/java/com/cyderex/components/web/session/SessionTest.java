package com.cyderex.components.web.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.components.web.session.beans.ChangeRoleBean;
import com.cyderex.components.web.session.beans.LoginBean;
import com.cyderex.components.web.session.beans.LogoutBean;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.jdbc.Work;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {

	private static final File APP = new File("src/test/resources/app");

	private static final RTXManager MANAGER = new RTXManager(APP);

	private final ScopedContext session = new ScopedContext();

	/** Users alice (roles Admin, Editor; default Admin) and bob (Guest), from the app's data.sql. */
	@BeforeClass
	public static void seed() throws Exception {
		final String sql = new String(Files.readAllBytes(new File(APP, "data.sql").toPath()), StandardCharsets.UTF_8);
		HibernateSession s = (HibernateSession) DataSourceRegistry.getDataSource(
				MANAGER.getModelService().getDomainModel()).openSession();
		s.getWrappedSession().doWork(new Work() {
			public void execute(Connection connection) throws SQLException {
				Statement st = connection.createStatement();
				for (String statement : sql.split(";")) {
					if (statement.trim().length() > 0) {
						st.executeUpdate(statement);
					}
				}
				st.close();
			}
		});
		s.commit();
		s.close();
	}

	static Element descr(String xml) throws Exception {
		return DocumentHelper.parseText("<Component>" + xml + "</Component>").getRootElement();
	}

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
		assertEquals("x", bean.get("a_b"));
		set.execute(request("set.lang", "$$NULL$$"));
		assertNull(get.computeParameterValue("lang", request()));
		assertEquals("x", get.computeParameterValue("a.b", request()));
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		LoginService login = new LoginService("in", MANAGER, descr(""));
		LoginBean wrong = (LoginBean) login.execute(request("in.username", "alice", "in.password", "nope"));
		assertEquals("error", wrong.get("resultCode"));
		assertNull(session.get("UserCtxParam"));

		NavigationContext ctx = request("in.username", "alice", "in.password", "secret");
		LoginBean right = (LoginBean) login.execute(ctx);
		assertEquals("success", right.get("resultCode"));
		assertEquals("adminArea", right.getModelElement());
		assertArrayEquals(new String[] { "Admin", "Editor" }, right.getRoleNames());
		assertEquals("adminHome.link", ctx.getStatus().getLinkId());
		assertEquals("1", session.get("UserCtxParam"));
		assertEquals("1", session.get("RoleCtxParam"));

		// the token the login gave signs the same user in again
		LoginBean byToken = (LoginBean) login.execute(request("in.token", right.getToken()));
		assertEquals("alice", byToken.getUsername());
	}

	@Test
	public void logoutClearsTheUser() throws Exception {
		session.set("UserCtxParam", "1");
		NavigationContext ctx = request();
		LogoutBean bean = (LogoutBean) new LogoutService("out", MANAGER, descr("<SiteView>publicSV</SiteView>")).execute(ctx);
		assertEquals("publicSV", bean.getModelElement());
		assertEquals("0", session.get("UserCtxParam"));
		assertEquals(Boolean.TRUE, ctx.get("CLEAR_SESSION", Scope.REQUEST));
	}

	@Test
	public void changeRoleToAnotherRoleOfTheUser() throws Exception {
		ChangeRoleService change = new ChangeRoleService("cr", MANAGER, descr("<Query class=\"Role\">"
				+ "<Output attribute=\"modelElementID\"/><AttributeCondition id=\"r\" attribute=\"roleOID\" input=\"roleOID\"/>"
				+ "<AttributeCondition id=\"u\" path=\"Role2User\" attribute=\"userOID\" input=\"userOID\"/></Query>"));
		NavigationContext ctx = request("cr.userOid", "1", "cr.roleOid", "2");
		ChangeRoleBean bean = (ChangeRoleBean) change.execute(ctx);
		assertEquals("success", bean.get("resultCode"));
		assertEquals("editArea", bean.getModelElement());
		assertEquals("2", session.get("RoleCtxParam"));
		assertEquals("editHome.link", ctx.getStatus().getLinkId());
		// alice does not hold the Guest role
		assertEquals("error", ((ChangeRoleBean) change.execute(request("cr.userOid", "1", "cr.roleOid", "3"))).get("resultCode"));
	}
}
