// Stand-in for the platform class com.cyderex.rtx.net.HttpClientConfiguration.
package com.cyderex.rtx.net;

/**
 * Settings of an HTTP client: timeouts (milliseconds, 0 or less means none), HTTPS with an SSL
 * protocol, and BASIC or NTLM credentials for a host.
 */
public class HttpClientConfiguration {

	public enum HttpAuthMethod {
		NONE, BASIC, NTLM
	}

	public static final HttpClientConfiguration DEFAULT = Builder.newInstance().build();

	private int timeout;
	private int soTimeout;
	private boolean https;
	private String sslProtocol;
	private HttpAuthMethod authMethod = HttpAuthMethod.NONE;
	private String username;
	private String password;
	private String workstation;
	private String domain;
	private String host;

	public int getTimeout() {
		return timeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public boolean isHttps() {
		return https;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public HttpAuthMethod getAuthMethod() {
		return authMethod;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getWorkstation() {
		return workstation;
	}

	public String getDomain() {
		return domain;
	}

	public String getHost() {
		return host;
	}

	public static class Builder {

		private final HttpClientConfiguration config = new HttpClientConfiguration();

		public static Builder newInstance() {
			return new Builder();
		}

		public Builder setTimeout(int timeout) {
			config.timeout = timeout;
			return this;
		}

		public Builder setSoTimeout(int soTimeout) {
			config.soTimeout = soTimeout;
			return this;
		}

		public Builder setHttps(boolean https) {
			config.https = https;
			return this;
		}

		public Builder setSslProtocol(String sslProtocol) {
			config.sslProtocol = sslProtocol;
			return this;
		}

		public Builder setBasicHttpAuthentication(String username, String password) {
			config.authMethod = HttpAuthMethod.BASIC;
			config.username = username;
			config.password = password;
			return this;
		}

		public Builder setNTLMHttpAuthentication(String username, String password, String workstation,
				String domain) {
			config.authMethod = HttpAuthMethod.NTLM;
			config.username = username;
			config.password = password;
			config.workstation = workstation;
			config.domain = domain;
			return this;
		}

		public Builder setHost(String host) {
			config.host = host;
			return this;
		}

		public HttpClientConfiguration build() {
			return config;
		}
	}
}
