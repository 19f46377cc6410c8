/*
 * Creates and updates GitHub check runs for a repository through the Checks API. Creating a run
 * posts it through the inherited client, with the Checks media type set as the Accept header
 * first, and returns the id from the run GitHub sends back. Updating builds an absolute URI with
 * the extended client and sends a PATCH through it, whose patch call sets the Checks headers and
 * the stored token on the request itself.
 */
package com.melnevo.index.repository.git.github.services;

import com.melnevo.index.repository.git.github.data.CheckRun;

import java.io.IOException;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.service.GitHubService;

/**
 * Service for creating and updating GitHub check runs.
 */
public class GitHubCheckRunService extends GitHubService {

	private static final String SEGMENT_CHECK_RUNS = "/check-runs";

	/**
	 * The same object as the inherited client, kept with its extended type so the PATCH call and
	 * absolute URI creation can be reached.
	 */
	private final ExtendedGitHubClient extendedClient;

	/**
	 * Instantiate a check run service.
	 *
	 * @param client A GitHubClient.
	 */
	public GitHubCheckRunService(ExtendedGitHubClient client) {
		super(client);
		this.extendedClient = client;
	}

	public String createCheckRun(IRepositoryIdProvider repository, CheckRun checkRun) throws IOException {
		String id = getId(repository);
		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(id);
		uri.append(SEGMENT_CHECK_RUNS);
		GitHubRequest request = createRequest();
		request.setUri(uri);

		// needed to enable the GitHub Checks API
		client.setHeaderAccept(ExtendedGitHubClient.CHECKS_API_MEDIA_TYPE);

		CheckRun createdCheckRun = client.post(uri.toString(), checkRun, CheckRun.class);
		return createdCheckRun.getId();
	}

	public void updateCheckRun(IRepositoryIdProvider repository, String checkRunId, CheckRun checkRun)
			throws IOException, ServiceCallException {
		// For example, repository id owner/name and run id 42 give
		// /repos/owner/name/check-runs/42, which createUri then prefixes with the client's base
		// URI.
		String uri = "/repos/" + getId(repository) + SEGMENT_CHECK_RUNS + '/' + checkRunId;
		String patchUri = extendedClient.createUri(uri);
		extendedClient.patch(patchUri, checkRun);
	}
}
