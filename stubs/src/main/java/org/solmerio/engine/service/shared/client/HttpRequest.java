// Stand-in for the host engine's org.solmerio.engine.service.shared.client.HttpRequest (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A request to a server's service, whose response body is read with a {@link IDeserializationFormat}. */
public class HttpRequest<T> {

	/** The HTTP method. */
	private final String method;

	/** The URI of the service. */
	private final String uri;

	/** Reads the response body. */
	private final IDeserializationFormat<T> format;

	private HttpRequest(String method, String uri, IDeserializationFormat<T> format) {
		this.method = method;
		this.uri = uri;
		this.format = format;
	}

	/** Creates a GET request of the URI whose response is read with the format. */
	public static <T> HttpRequest<T> get(IDeserializationFormat<T> format, String uri) {
		return new HttpRequest<>("GET", uri, format);
	}

	/**
	 * Sends the request to the server (with basic authentication by user name and access key, if given) and returns
	 * the value of the response body ({@code null} for an empty body).
	 *
	 * @throws ServiceCallException
	 *             if the server cannot be reached, answers with an error status or with a body the format cannot read
	 */
	public static <T> T with(ServerDetails serverDetails, HttpRequest<T> request) throws ServiceCallException {
		URI uri = URI.create(request.uri);
		java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(uri)
				.method(request.method, java.net.http.HttpRequest.BodyPublishers.noBody())
				.header("Accept", "application/json");
		if (serverDetails.getUsername() != null && serverDetails.getAccessKey() != null) {
			String credentials = serverDetails.getUsername() + ":" + serverDetails.getAccessKey();
			builder.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		try {
			HttpResponse<String> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
					.build().send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new ServiceCallException(uri, "HTTP " + response.statusCode(), response.statusCode(),
						response.body());
			}
			if (response.body() == null || response.body().isBlank()) {
				return null;
			}
			return request.format.deserialize(response.body());
		} catch (IOException e) {
			throw new ServiceCallException("Service call " + request.method + " " + uri + " failed: " + e.getMessage(),
					e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Service call " + request.method + " " + uri + " was interrupted", e);
		}
	}
}
