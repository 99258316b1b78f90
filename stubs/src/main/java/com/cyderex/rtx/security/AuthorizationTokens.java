// Stand-in for the platform class com.cyderex.rtx.security.AuthorizationTokens.
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Authorization tokens: "<base64url user name>.<base64url HMAC-SHA256 of it>", signed with a key
 * made at start-up, so they hold for the life of the running application.
 */
public class AuthorizationTokens {

	private static final byte[] KEY = new byte[32];

	static {
		new SecureRandom().nextBytes(KEY);
	}

	/** Issues the token of a signed-in user (called by the AuthenticationService). */
	static String issue(String username) {
		return Base64.encodeBase64URLSafeString(username.getBytes(StandardCharsets.UTF_8)) + "." + sign(username);
	}

	/** The user name a token was issued for, or null when it is not a valid token. */
	static String usernameOf(String token) {
		if (token == null || token.indexOf('.') < 1) {
			return null;
		}
		String username = new String(Base64.decodeBase64(StringUtils.substringBefore(token, ".")), StandardCharsets.UTF_8);
		byte[] given = StringUtils.substringAfter(token, ".").getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(given, sign(username).getBytes(StandardCharsets.UTF_8)) ? username : null;
	}

	private static String sign(String username) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			return Base64.encodeBase64URLSafeString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks an Authorization value: "Basic <base64 user:password>" signs in with the password,
	 * "Bearer <token>" or a bare token with the token. Null when the user is unknown.
	 */
	public static UserIdentity checkAuthorization(String authorization, NavigationContext context, RTXManager manager)
			throws Exception {
		String value = StringUtils.trimToEmpty(authorization);
		AuthenticationService authentication = manager.getAuthenticationService();
		if (StringUtils.startsWithIgnoreCase(value, "Basic ")) {
			String pair = new String(Base64.decodeBase64(value.substring(6).trim()), StandardCharsets.UTF_8);
			if (pair.indexOf(':') < 0) {
				return null;
			}
			return authentication.performLogin(StringUtils.substringBefore(pair, ":"), StringUtils.substringAfter(pair, ":"), context);
		}
		if (StringUtils.startsWithIgnoreCase(value, "Bearer ")) {
			value = value.substring(7).trim();
		}
		return authentication.performLoginWithAuthorizationToken(value, context);
	}
}
