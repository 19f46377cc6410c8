package com.melnevo.index.repository.git.github.services;

import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * Extended {@link GitHubClient} to support GitHub's Checks API.
 */
public class ExtendedGitHubClient extends GitHubClient {

	/**
	 * Preview media type that the Checks API requires in the Accept header.
	 */
	public static final String CHECKS_API_MEDIA_TYPE = "application/vnd.github.antiope-preview+json";

	private String token;

	/**
	 * Create a client with the default settings.
	 */
	public ExtendedGitHubClient() {
	}

	/**
	 * Create client for given host, port and scheme.
	 *
	 * @param hostname e.g. 'api.github.com'
	 * @param port     the port to connect to
	 * @param scheme   the scheme to use
	 */
	public ExtendedGitHubClient(String hostname, int port, String scheme) {
		super(hostname, port, scheme);
	}

	@Override
	public ExtendedGitHubClient setOAuth2Token(String token) {
		super.setOAuth2Token(token);
		// The token is kept because PATCH requests bypass the base client and need it for their
		// own Authorization header.
		this.token = token;
		return this;
	}

	/**
	 * The uri must be absolute; build it with createUri.
	 */
	public void patch(String uri, Object params) throws IOException, ServiceCallException {
		HttpPatch request = new HttpPatch(uri);
		processPatchRequest(request, params);
	}

	private void processPatchRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		// PATCH is sent through a separate HTTP path, so headers the base client would add must be
		// set here by hand.
		setPutAndPostRequestHeaders(request);
		BitbucketUtils.executePutOrPostRequest(request, objectToSerialize);
	}

	// sets the headers required by GitHub's checks API
	private void setPutAndPostRequestHeaders(HttpEntityEnclosingRequestBase request) {
		request.setHeader("User-Agent", "GitHubJava/2.1.0");
		request.setHeader("Accept", CHECKS_API_MEDIA_TYPE);
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString() + "; charset=UTF-8");
		// If no token was set, this header carries "token null".
		request.setHeader("Authorization", "token " + token);
	}

	public String createUri(String uri) {
		// Prefixes the configured host and any API path prefix so the result can be used outside
		// the base client.
		return baseUri + configureUri(uri);
	}

}
