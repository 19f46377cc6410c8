package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.util.Optional;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Issue connector descriptor for GitHub repositories.
 */
public abstract class GitHubIssueConnectorDescriptorBase extends BugTrackerConnectorDescriptorBase {

	protected GitHubIssueConnectorDescriptorBase(EIssueTracker issueTrackerType) {
		super(issueTrackerType);
		autoExpose();
	}

	/**
	 * Validates the given url, username and password by accessing the repository given by the url using the
	 * given username and password. The url is the full url to the repository, e.g.
	 * https://github.com/johndoe/myrepo.
	 */
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (repositoryData.isEmpty()) {
			throw new ConnectorValidationException("Invalid repository url: " + url);
		}
		String repositoryOwner = repositoryData.get().getFirst();
		String hostname = url.substring(0, url.indexOf(repositoryOwner));
		GitHubClient client = GitHubUtils.createClient(username, password, hostname);

		try {
			IssueService issueService = new IssueService(client);
			// Fetching the first page is enough to prove the credentials can read the repository's
			// issues; a failing request surfaces as NoSuchPageException.
			issueService.pageIssues(repositoryOwner, repositoryData.get().getSecond()).next();
		} catch (NoSuchPageException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
