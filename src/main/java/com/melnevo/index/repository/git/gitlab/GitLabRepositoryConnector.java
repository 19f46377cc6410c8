/*
 * Adapts the webhook-based git repository connector to GitLab; the only GitLab-specific behavior
 * is the fixed user name returned below.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * Repository connector to gather commits from a GitLab repository.
 */
public class GitLabRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

    public GitLabRepositoryConnector() {
    }

    public GitLabRepositoryConnector(GitLabRepositoryConnectorDescriptor connectorDescriptor,
            GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
        super(connectorDescriptor, infoIndex, serverOptionIndex);
    }

    @Override
    protected String getUsername() {
        // gitlab-ci-token is the user name GitLab accepts for git access over HTTPS together with
        // a CI job token.
        return "gitlab-ci-token";
    }

}
