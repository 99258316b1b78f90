// Stand-in for the platform class com.cyderex.rtx.security.UserIdentity.
package com.cyderex.rtx.security;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A signed-in user: name, authorization token, role names and the default module ("___nodefault___"
 * when the user's default role names none).
 */
public class UserIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final String token;
	private final String[] roleNames;
	private final String defaultModule;

	public UserIdentity(String username, String token, String[] roleNames, String defaultModule) {
		this.username = username;
		this.token = token;
		this.roleNames = roleNames;
		this.defaultModule = defaultModule;
	}

	public String getUsername() {
		return username;
	}

	public String getToken() {
		return token;
	}

	public String[] getRoleNames() {
		return roleNames;
	}

	public String getDefaultModule() {
		return defaultModule;
	}

	@Override
	public String toString() {
		return "UserIdentity[" + username + ", roles=" + Arrays.toString(roleNames) + ", defaultModule=" + defaultModule + "]";
	}
}
