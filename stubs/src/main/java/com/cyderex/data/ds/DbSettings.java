// Stand-in helper of the platform data layer (com.cyderex.data.ds.DbSettings): the JDBC settings.
package com.cyderex.data.ds;

/** Each setting: system property, else environment variable, else the localhost default. */
public final class DbSettings {
	private DbSettings() {
	}

	public static String get(String property, String env, String defaultValue) {
		String v = System.getProperty(property);
		if (v == null || v.length() == 0) {
			v = System.getenv(env);
		}
		return v == null || v.length() == 0 ? defaultValue : v;
	}

	public static String url() {
		return get("rtx.db.url", "RTX_DB_URL", "jdbc:postgresql://localhost:5432/rtx");
	}

	public static String user() {
		return get("rtx.db.user", "RTX_DB_USER", "rtx");
	}

	public static String password() {
		return get("rtx.db.password", "RTX_DB_PASSWORD", "rtx");
	}
}
