/*
 * Sends JSON PUT/POST requests and DELETE requests through Apache HttpClient, turning non-success
 * replies and I/O failures into ServiceCallException. It also extracts a repository's HTTP clone
 * URL from a parsed repository list entry.
 */
package com.melnevo.index.repository.git.bitbucket;

import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class BitbucketUtils {

	/**
	 * Executes a JSON-serialized PUT or POST request
	 *
	 * @param request         the request
	 * @param objectToPost the payload
	 * @throws ServiceCallException In case of an error
	 */
	public static void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToPost)
			throws UnsupportedEncodingException, ServiceCallException {
		// The payload is serialized to JSON and encoded as UTF-8 whatever the platform charset.
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(objectToPost), StandardCharsets.UTF_8));

		// A new client is opened for each call and closed by try-with-resources when the request
		// finishes or fails.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClient()) {
			HttpResponse response = client.execute(request);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			// Only 200, 201 and 204 count as success. A 202, for example, throws with the URI,
			// reason phrase, status code and response body.
			boolean statusCodeIsOkay = responseStatusCode == 201 || responseStatusCode == 200 || responseStatusCode == 204;
			if (!statusCodeIsOkay) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(),
						response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
			}
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine()
					+ " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Executes an HttpDelete request
	 */
	public static void executeDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		// Unlike the PUT/POST path, this builds a default client rather than using
		// HttpClientUtils.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpResponse response = client.execute(deleteRequest);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			// Only 204 is accepted, so a 200 with a body also throws.
			if (responseStatusCode != 204) {
				// The body is appended after a newline only when the response has one.
				String responseString = "";
				if (response.getEntity() != null) {
					responseString = "\n" + EntityUtils.toString(response.getEntity());
				}
				throw new ServiceCallException(
						"Executing request " + deleteRequest.getRequestLine() + " failed: " + response.getStatusLine()
								+ responseString);
			}
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + deleteRequest.getRequestLine()
					+ " failed: " + e.getMessage(), e);
		}
	}

	public static String getCloneUrlFromResponse(BitbucketInstallationRepositories.InstallationRepository newInstallationRepository)
			throws ProjectConfigurationException {
		// The URL is empty when the repository has no links or no clone entry whose name starts
		// with http, and that case becomes a configuration error.
		return newInstallationRepository.getCloneUrl().orElseThrow(() -> new ProjectConfigurationException("Missing clone URL in response!"));
	}

}
