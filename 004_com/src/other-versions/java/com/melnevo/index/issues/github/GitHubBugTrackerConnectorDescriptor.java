/*
 * Describes the credential-based GitHub issue connector, registering as EIssueTracker.GITHUB,
 * requesting trailing slashes be stripped from the URL and running
 * CredentialsBasedGitHubIssueSynchronizer.
 */
package com.melnevo.index.issues.github;

import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import org.solmerio.engine.index.configuration.model.EIssueTracker;

/** {@link IBugTrackerConnectorDescriptor} for GitHub. */
public class GitHubBugTrackerConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

    /** Constructor. */
    public GitHubBugTrackerConnectorDescriptor() {
        super(EIssueTracker.GITHUB);
    }

    protected boolean shouldStripTrailingSlashFromUrl() {
        return true;
    }

    @Override
    protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
        return CredentialsBasedGitHubIssueSynchronizer.class;
    }

}
