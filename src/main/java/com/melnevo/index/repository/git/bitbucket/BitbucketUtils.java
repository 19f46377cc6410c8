package com.melnevo.index.repository.git.bitbucket;

import com.google.common.base.Charsets;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Collection of utilities used to communicate with BitBucket Cloud and Server.
 */
public class BitbucketUtils {

	/**
	 * Executes the passed {@link HttpEntityEnclosingRequestBase} with a
	 * serialized object in the body and considers 200, 201 and 204 as success.
	 */
	public static void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		// The body is serialized as JSON and encoded in UTF-8; an unsupported encoding surfaces as
		// UnsupportedEncodingException before any request is sent.
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(objectToSerialize), Charsets.UTF_8.name()));

		// A fresh client per call; try-with-resources closes it even when a status check throws.
		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClient()) {
			HttpResponse httpResponse = httpClient.execute(request);
			int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
			// Only 200, 201 and 204 count as success; any other code, including other 2xx codes,
			// throws with the response body included.
			if (!(responseStatusCode == 201 || responseStatusCode == 200 || responseStatusCode == 204)) {
				throw new ServiceCallException(request.getURI(), httpResponse.getStatusLine().getReasonPhrase(),
						httpResponse.getStatusLine().getStatusCode(),
						EntityUtils.toString(httpResponse.getEntity()));

			}
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Executes the passed {@link HttpDelete} and considers 204 as success. Throws
	 * an appropriate {@link ServiceCallException} otherwise.
	 */
	public static void executeDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClient()) {
			HttpResponse httpResponse = httpClient.execute(deleteRequest);
			int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
			// Unlike put and post, delete accepts only 204; a 200 with a body still throws.
			if (!(responseStatusCode == 204)) {
				String responseString = "";
				// Responses without a body leave the suffix empty, so the message is built without
				// touching a null entity.
				if (httpResponse.getEntity() != null) {
					responseString = "\n" + EntityUtils.toString(httpResponse.getEntity());
				}
				throw new ServiceCallException("Executing request " + deleteRequest.getRequestLine() + " failed: "
						+ httpResponse.getStatusLine() + responseString);
			}
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + deleteRequest.getRequestLine() + " failed: " + e.getMessage(),
					e);
		}
	}

	/** If a given {@link BitbucketInstallationRepositories.InstallationRepository} is expected and has no clone-URL present a meaningful error will be thrown. */
	public static String getCloneUrlFromResponse(BitbucketInstallationRepositories.InstallationRepository repository)
			throws ProjectConfigurationException {
		// Turns an absent clone URL into a configuration error instead of handing an empty value
		// on.
		return repository.getCloneUrl()
				.orElseThrow(() -> new ProjectConfigurationException("Missing clone URL in response!"));
	}
}
