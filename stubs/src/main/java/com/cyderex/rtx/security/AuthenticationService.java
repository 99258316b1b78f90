// Stand-in for the platform class com.cyderex.rtx.security.AuthenticationService.
package com.cyderex.rtx.security;

import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Signs users in against the model's user class "User" (attributes "userName" and "password",
 * compared as stored) and its role class "Role" ("roleName", "modelElementID" = the role's
 * protected module). The user's roles are those of the User-Role association with many roles per
 * user; the default role is that of a User-Role role with one role per user, else the first role.
 * On success the session gets UserCtxParam (user oid) and RoleCtxParam (default role oid).
 */
public class AuthenticationService {

	public static final String NO_DEFAULT_MODULE = "___nodefault___";

	private final RTXManager manager;

	public AuthenticationService(RTXManager manager) {
		this.manager = manager;
	}

	/** The identity of the user with that name and password, or null when there is none. */
	public UserIdentity performLogin(String username, String password, NavigationContext context) throws RTXException {
		return signIn(username, password, true, context);
	}

	/** The identity of the user the token was issued to, or null when the token is not valid. */
	public UserIdentity performLoginWithAuthorizationToken(String token, NavigationContext context) throws RTXException {
		String username = AuthorizationTokens.usernameOf(token);
		return username == null ? null : signIn(username, null, false, context);
	}

	private UserIdentity signIn(String username, String password, boolean checkPassword, NavigationContext context)
			throws RTXException {
		DomainModel dm = manager.getModelService().getDomainModel();
		DataSourceSession session = DataSourceRegistry.getDataSource(dm).openSession();
		try {
			QueryBuilder users = QueryBuilder.from("User").select("userName").emptyPolicy("anyEmpty");
			DefaultQueryContext qc = DefaultQueryContext.createNew();
			users.selector().attributeCondition("u", "u").attribute("userName");
			qc.set("u", username);
			if (checkPassword) {
				users.selector().attributeCondition("p", "p").attribute("password");
				qc.set("p", StringUtils.defaultString(password));
			}
			Query query = users.build();
			if (Queries.isEmptyPolicyApplicable(query, qc, dm)) { // an empty name or password signs nobody in
				return null;
			}
			ResultIterator<Object[]> it = session.iterate(query, qc);
			if (!it.hasNext()) {
				return null;
			}
			Object userOid = it.next()[0];
			ClassModel user = dm.getClassModel("User");
			List<Object[]> roles = roles(session, user, userOid, Cardinality.MULTIPLE);
			List<Object[]> defaults = roles(session, user, userOid, Cardinality.SINGLE);
			Object[] defaultRole = !defaults.isEmpty() ? defaults.get(0) : !roles.isEmpty() ? roles.get(0) : null;
			String[] roleNames = new String[roles.size()];
			for (int i = 0; i < roleNames.length; i++) {
				roleNames[i] = String.valueOf(roles.get(i)[1]);
			}
			String module = defaultRole == null || StringUtils.isBlank((String) defaultRole[2]) ? NO_DEFAULT_MODULE
					: (String) defaultRole[2];
			context.set("UserCtxParam", String.valueOf(userOid), Scope.SESSION);
			context.set("RoleCtxParam", defaultRole == null ? null : String.valueOf(defaultRole[0]), Scope.SESSION);
			return new UserIdentity(username, AuthorizationTokens.issue(username), roleNames, module);
		} catch (RTXException e) {
			throw e;
		} catch (Exception e) {
			throw new RTXException("Unable to sign in user " + username, e);
		} finally {
			session.close();
		}
	}

	/** Rows (oid, roleName, modelElementID) of the user's roles over the User-Role roles of that cardinality. */
	private List<Object[]> roles(DataSourceSession session, ClassModel user, Object userOid, Cardinality userToRole)
			throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (AssociationRoleModel role : user.getOutgoingRoles()) {
			if (!"Role".equals(role.getTargetClassModel().getId()) || role.getMaxCard() != userToRole) {
				continue;
			}
			QueryBuilder builder = QueryBuilder.from("Role").select("roleName", "modelElementID");
			builder.selector().roleCondition("r", role.getInverseRole().getId());
			DefaultQueryContext qc = DefaultQueryContext.createNew();
			qc.set("r." + user.getKeyAttributes().get(0).getId(), userOid);
			ResultIterator<Object[]> it = session.iterate(builder.build(), qc);
			while (it.hasNext()) {
				rows.add(it.next());
			}
		}
		return rows;
	}
}
