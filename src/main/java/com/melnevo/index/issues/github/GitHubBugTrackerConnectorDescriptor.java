/*
 * Descriptor for the credential-based GitHub connector; it selects
 * CredentialsBasedGitHubIssueSynchronizer and asks for the trailing slash to be removed from the
 * URL.
 */
package com.melnevo.index.issues.github;

import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import org.solmerio.engine.index.configuration.model.EIssueTracker;

/**
 * Descriptor for the GitHub connector.
 */
public class GitHubBugTrackerConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	public GitHubBugTrackerConnectorDescriptor() {
		super(EIssueTracker.GITHUB);
	}

	/**
	 * A trailing slash would give double slashes in issue links built as url + "/issues/" + id,
	 * for example ".../myrepo//issues/5".
	 */
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass() {
		return CredentialsBasedGitHubIssueSynchronizer.class;
	}
}
