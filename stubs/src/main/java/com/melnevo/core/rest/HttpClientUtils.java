// Stand-in for the host engine's com.melnevo.core.rest.HttpClientUtils (not part of this program): only the members this program calls.
package com.melnevo.core.rest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import com.melnevo.core.rest.cookie.CookiesHandler;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.shared.client.ServiceCallException;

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

	/** Executes a GET request of the URI in the context (credentials, cookies). */
	public static CloseableHttpResponse executeGet(CloseableHttpClient client, URI uri, HttpClientContext context)
			throws IOException {
		return client.execute(new HttpGet(uri), context);
	}

	/** Executes a POST request of the URI in the context with the text as body. */
	public static CloseableHttpResponse executePost(CloseableHttpClient client, URI uri, HttpClientContext context,
			String body) throws IOException {
		HttpPost post = new HttpPost(uri);
		post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
		return client.execute(post, context);
	}

	/** Executes a PUT request of the URI in the context with the text (of the content type) as body. */
	public static CloseableHttpResponse executePut(CloseableHttpClient client, URI uri, HttpClientContext context,
			String body, org.apache.http.entity.ContentType contentType) throws IOException {
		org.apache.http.client.methods.HttpPut put = new org.apache.http.client.methods.HttpPut(uri);
		put.setEntity(new StringEntity(body, contentType));
		return client.execute(put, context);
	}

	/** Fails with the exception the factory creates from a message if the status is not a success (2xx). */
	public static <X extends Exception> void checkStatusCode(StatusLine statusLine, String serviceName, URI uri,
			Function<String, X> exceptionFactory) throws X {
		int statusCode = statusLine.getStatusCode();
		if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
			throw exceptionFactory.apply(serviceName + " answered " + uri + " with " + statusCode + " "
					+ statusLine.getReasonPhrase());
		}
	}

	/**
	 * Returns a context that authenticates at the server of the URL with user name and password (preemptive basic
	 * authentication, if a user name is given) and sends the cookies ({@code name=value}; may be {@code null}).
	 */
	public static HttpClientContext getContext(String url, String username, String password, List<String> cookies)
			throws URISyntaxException {
		URI uri = new URI(url);
		HttpClientContext context = HttpClientContext.create();
		if (username != null) {
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(username, password));
			BasicAuthCache authCache = new BasicAuthCache();
			authCache.put(host, new BasicScheme());
			context.setCredentialsProvider(credentialsProvider);
			context.setAuthCache(authCache);
		}
		if (cookies != null) {
			context.setCookieStore(CookiesHandler.getCookieStore(uri, cookies));
		}
		return context;
	}

	/**
	 * Executes the request (asking for the content type, if given), fails unless the answer has the expected status,
	 * hands the answer to the handler (may be {@code null}) and returns its JSON body as the expected type.
	 */
	public static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatus, Class<T> expectedType,
			Consumer<HttpResponse> responseHandler, String contentType) throws ServiceCallException {
		if (contentType != null) {
			request.setHeader(HttpHeaders.ACCEPT, contentType);
		}
		try (CloseableHttpClient client = createHttpClient();
				CloseableHttpResponse response = client.execute(request)) {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != expectedStatus) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(),
						response.getStatusLine().getStatusCode(), body);
			}
			if (responseHandler != null) {
				responseHandler.accept(response);
			}
			return JsonUtils.deserializeFromJson(body, expectedType);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (JsonSerializationException e) {
			throw new ServiceCallException("Invalid answer to " + request.getRequestLine() + ": " + e.getMessage(), e);
		}
	}
}
