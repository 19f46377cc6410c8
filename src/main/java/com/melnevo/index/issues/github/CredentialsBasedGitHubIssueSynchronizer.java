/*
 * Synchronizer for the credential-based GitHub connector. init splits the configured repository
 * URL into owner and repository name, takes the part of the URL before the owner as the host, and
 * creates a client with the configured user name and password. The two getters return the stored
 * parts for the inherited issue query.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;

import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The GitHub issue synchronizer for the old way of accessing GitHub with username, password and repository url.
 */
public class CredentialsBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {

	private String repositoryUser;

	private String repositoryName;

	@Override
	protected void init() {
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (repositoryData.isEmpty()) {
			CCSMAssert.fail("Illegal repository url: " + url);
		}

		repositoryUser = repositoryData.get().getFirst();
		repositoryName = repositoryData.get().getSecond();
		String hostname = url.substring(0, url.indexOf(repositoryUser));

		gitHubClient = GitHubUtils.createClient(userName, password, hostname);

		determineStandardFieldTypeMappings();
	}

	@Override
	protected String getRepositoryUser() {
		return repositoryUser;
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

}
