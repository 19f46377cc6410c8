// Stand-in for the host engine's com.melnevo.core.rest.HttpClientUtils (not part of this program): only the members this program calls.
package com.melnevo.core.rest;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/** Creates HTTP clients (Apache HttpClient 4) that use the system's proxy settings. */
public final class HttpClientUtils {

	/** The default connect and socket timeout in milliseconds. */
	private static final int DEFAULT_TIMEOUT_MILLIS = 60_000;

	private HttpClientUtils() {
		// static helpers only
	}

	/** Returns a new client with the default timeout. */
	public static CloseableHttpClient createHttpClient() {
		return createHttpClientBuilder().build();
	}

	/** Returns a new client builder with the default timeout. */
	public static HttpClientBuilder createHttpClientBuilder() {
		return createHttpClientBuilder(DEFAULT_TIMEOUT_MILLIS);
	}

	/** Returns a new client builder with the given connect, request and socket timeout. */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMillis) {
		int timeout = (int) Math.min(Integer.MAX_VALUE, timeoutMillis);
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout).build();
		return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config);
	}
}
