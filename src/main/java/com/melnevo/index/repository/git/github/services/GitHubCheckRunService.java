package com.melnevo.index.repository.git.github.services;

import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.github.data.CheckRun;

import java.io.IOException;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.service.GitHubService;

/** Service for creating and updating GitHub check runs. */
public class GitHubCheckRunService extends GitHubService {

	private static final String SEGMENT_CHECK_RUNS = "/check-runs";

	private final ExtendedGitHubClient extendedClient;

	public GitHubCheckRunService(ExtendedGitHubClient client) {
		super(client);
		extendedClient = client;
	}

	/**
	 * Create a check run for the given commit.
	 *
	 * @param repository The repository to which the commit belongs.
	 * @param checkRun   The CheckRun to create.
	 * @return The ID of the created CheckRun.
	 */
	public String createCheckRun(IRepositoryIdProvider repository, CheckRun checkRun) throws IOException {
		String repoId = getId(repository);
		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(repoId);
		uri.append(SEGMENT_CHECK_RUNS);
		GitHubRequest request = createRequest();
		request.setUri(uri);
		// The Accept header is set on the shared client before posting, so it also applies to any
		// later request made through that client.
		extendedClient.setHeaderAccept("application/vnd.github.antiope-preview+json");
		CheckRun createdCheckRun = client.post(uri.toString(), checkRun, CheckRun.class);
		// The returned id is read from the response body that is parsed into a CheckRun, not taken
		// from the checkRun passed in.
		return createdCheckRun.getId();
	}

	/**
	 * Updates an existing check run.
	 *
	 * @param repository The repository to which the commit belongs.
	 * @param checkRunId The id of the check run to update.
	 * @param checkRun   The new state of the CheckRun.
	 */
	public void updateCheckRun(IRepositoryIdProvider repository, String checkRunId, CheckRun checkRun)
			throws IOException, ServiceCallException {

		// The update goes to a check-run-specific path, unlike createCheckRun, which posts to the
		// collection path.
		String endpoint = "/repos/" + getId(repository) + "/check-runs/" + checkRunId;
		String uri = extendedClient.createUri(endpoint);

		// The head SHA is passed only as context for the logging wrapper, and the PATCH is sent
		// through the extended client.
		MergeRequestUtils.performServiceCallWithLogging("update patch: " + checkRun.toString(), uri,
				checkRun.getHeadSha(), x -> extendedClient.patch(uri, checkRun));
	}
}
