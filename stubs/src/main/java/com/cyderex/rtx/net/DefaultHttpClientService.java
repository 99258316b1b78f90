// Stand-in for the platform class com.cyderex.rtx.net.DefaultHttpClientService.
package com.cyderex.rtx.net;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;

/**
 * Builds HttpClient 4 clients from an {@link HttpClientConfiguration}. SSL trusts what the JVM
 * trusts (the javax.net.ssl.* settings).
 */
public class DefaultHttpClientService implements HttpClientService {

	private DefaultHttpClientService() {
	}

	public static DefaultHttpClientService get(RTXManager manager) {
		return new DefaultHttpClientService();
	}

	public static DefaultHttpClientService get(Service owner) {
		return new DefaultHttpClientService();
	}

	public CloseableHttpClient getHttpClient(HttpClientConfiguration configuration) {
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		if (configuration.getTimeout() > 0) {
			requestConfig.setConnectTimeout(configuration.getTimeout());
		}
		if (configuration.getSoTimeout() > 0) {
			requestConfig.setSocketTimeout(configuration.getSoTimeout());
		}
		builder.setDefaultRequestConfig(requestConfig.build());
		if (configuration.isHttps() && !StringUtils.isBlank(configuration.getSslProtocol())) {
			SSLContext sslContext = SSLContexts.createSystemDefault();
			builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext,
					new String[] { configuration.getSslProtocol() }, null,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
		}
		HttpClientConfiguration.HttpAuthMethod method = configuration.getAuthMethod();
		if (method != HttpClientConfiguration.HttpAuthMethod.NONE) {
			CredentialsProvider credentials = new BasicCredentialsProvider();
			AuthScope scope = new AuthScope(StringUtils.defaultIfEmpty(configuration.getHost(), null),
					AuthScope.ANY_PORT);
			if (method == HttpClientConfiguration.HttpAuthMethod.BASIC) {
				credentials.setCredentials(scope,
						new UsernamePasswordCredentials(configuration.getUsername(), configuration.getPassword()));
			} else {
				credentials.setCredentials(scope, new NTCredentials(configuration.getUsername(),
						configuration.getPassword(), configuration.getWorkstation(), configuration.getDomain()));
			}
			builder.setDefaultCredentialsProvider(credentials);
		}
		return builder.build();
	}
}
