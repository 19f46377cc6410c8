/*
 * Wraps a PUT request as an HttpCommand whose body, content type and context are fixed at
 * construction, so RateLimiter can execute it again after a rate-limited response.
 */
package com.melnevo.index.issues.jira.client;

import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

/** Executes an HTTP PUT command. */
public class HttpPut implements HttpCommand {

	private final HttpClientContext context;
	/**
	 * The body and its content type are stored and handed to each execute call, so a retried
	 * command resends the same message.
	 */
	private final String message;
	private final ContentType contentType;

	public HttpPut(HttpClientContext context, String message, ContentType contentType) {
		this.context = context;
		this.message = message;
		this.contentType = contentType;
	}

	@Override
	public CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri) throws IOException {
		return HttpClientUtils.executePut(httpClient, uri, this.context, this.message, this.contentType);
	}
}
