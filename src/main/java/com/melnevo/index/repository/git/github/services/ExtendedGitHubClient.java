package com.melnevo.index.repository.git.github.services;

import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.client.GitHubClient;

/** Extended version of the {@link GitHubClient} that enables us to send PATCH requests */
public class ExtendedGitHubClient extends GitHubClient {

	/** GitHub API header for the check-runs API */
	public static final String CHECKS_API_MEDIA_TYPE = "application/vnd.github.antiope-preview+json";

	/** OAuth2 token used for to send requests to the GitHub API */
	private String token;

	/** The media type requested by the following requests, or {@code null} for the client's default. */
	private String headerAccept;

	/** Creates a new github client, using the default host and port */
	public ExtendedGitHubClient() {
		super();
	}

	/**
	 * Creates a new github client using the specified host.
	 *
	 * @param host
	 * @param port
	 * @param scheme
	 */
	public ExtendedGitHubClient(String host, int port, String scheme) {
		super(host, port, scheme);
	}

	@Override
	public ExtendedGitHubClient setOAuth2Token(String token) {
		super.setOAuth2Token(token);
		// The token is kept because the PATCH path builds its own Authorization header and does
		// not go through the superclass request handling.
		this.token = token;
		return this;
	}

	/**
	 * Perform a PATCH to the given URI
	 *
	 * @param uri
	 *            Full URI of the request, including the base URI.
	 * @param params
	 * @throws IOException
	 * @throws ServiceCallException
	 */
	public void patch(String uri, Object params) throws IOException, ServiceCallException {
		// The uri is used as given; build it with createUri so it includes the base URI.
		HttpPatch patchRequest = new HttpPatch(uri);
		processPatchRequest(patchRequest, params);
	}

	/**
	 * Deal with PATCH requests from a non-{@code null} object.
	 *
	 * @param request
	 * @param objectToSerialize
	 * @throws ServiceCallException
	 */
	private void processPatchRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws IOException, ServiceCallException {
		// Headers have to be set before the request is executed by the shared Bitbucket helper,
		// which sends it.
		setPutAndPostRequestHeaders(request);
		BitbucketUtils.executePutOrPostRequest(request, objectToSerialize);
	}

	/**
	 * Set headers common to PUT and POST requests.
	 *
	 * @param request
	 */
	private void setPutAndPostRequestHeaders(HttpEntityEnclosingRequestBase request) {
		request.setHeader("User-Agent", "GitHubJava/2.1.0");
		// Requests ask for the preview media type that the check-runs API calls need, not the
		// plain JSON type.
		request.setHeader("Accept", CHECKS_API_MEDIA_TYPE);
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString() + "; charset=UTF-8");
		// If setOAuth2Token was never called, the token is null and the header reads "token null".
		request.setHeader("Authorization", "token " + token);
	}

	/** Sets the media type requested by the following requests (e.g. a preview API's). */
	public ExtendedGitHubClient setHeaderAccept(String headerAccept) {
		this.headerAccept = headerAccept;
		return this;
	}

	/**
	 * Creates a URI from the base URI of the client and the passed query
	 * 
	 * @param query
	 *            query after the base URI
	 */
	public String createUri(String query) {
		// configureUri applies the superclass handling of the query, which is then appended to the
		// base URI.
		return baseUri + configureUri(query);
	}

	/**
	 * Configure request before it is executed
	 *
	 * @param request
	 * @return request
	 */
	@Override
	protected HttpURLConnection configureRequest(HttpURLConnection request) {
		HttpURLConnection connection = super.configureRequest(request);
		if (headerAccept != null) {
			connection.setRequestProperty(HEADER_ACCEPT, headerAccept);
		}
		// Set a timeout of 60 seconds
		int timeout = 60 * 1000;
		connection.setReadTimeout(timeout);
		connection.setConnectTimeout(timeout);
		return connection;
	}

}
