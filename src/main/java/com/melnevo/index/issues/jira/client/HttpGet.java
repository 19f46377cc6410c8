/*
 * Wraps a GET request as an HttpCommand so a caller such as RateLimiter can run it against any
 * client and URI.
 */
package com.melnevo.index.issues.jira.client;

import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

/** Executes an HTTP GET command. */
public class HttpGet implements HttpCommand {

	/**
	 * The same context is passed to every execute call, so all requests made through this instance
	 * share it.
	 */
	private final HttpClientContext context;

	public HttpGet(HttpClientContext context) {
		this.context = context;
	}

	@Override
	public CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri) throws IOException {
		return HttpClientUtils.executeGet(httpClient, uri, this.context);
	}
}
