// Stand-in for the platform class com.cyderex.rtx.net.HttpClientService.
package com.cyderex.rtx.net;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Hands out HTTP clients set up after a configuration.
 */
public interface HttpClientService {

	CloseableHttpClient getHttpClient(HttpClientConfiguration configuration);
}
