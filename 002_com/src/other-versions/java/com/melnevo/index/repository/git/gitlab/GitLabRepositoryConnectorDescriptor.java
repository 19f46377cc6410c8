package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * A repository connector for Gitlab repositories.
 */
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

    /**
     * The legacy path to Gitlab hook end points on Melnevo. Hooks using it are
     * upgraded to {@link #GITLAB_HOOK_END_POINT}.
     */
    public static final String LEGACY_GITLAB_HOOK_END_POINT = "gitlab-hook";

    /** The new path to Gitlab hook end points on Melnevo. */
    public static final String GITLAB_HOOK_END_POINT = "api/gitlab/web-hook";

    /**
     * The username that will be used for the git access. This is not used for
     * the web-hook creation, which uses the configured password as access token.
     */
    static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

    /**
     * Set by init, to be able to evaluate repository permissions in
     * {@link #validate()}.
     */
    private GitLabClient client;

    /** Constructor. */
    public GitLabRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.GITLAB);
        // Finding voting is not offered for this connector, so the option is hidden before
        // exposing the rest.
        hideOption("Enable Voting for Findings");
        autoExpose();
    }

    /** {@inheritDoc} */
    @Override
    public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
        super.init(context);
        // The client is built from the user-entered url and password before url is overwritten
        // below. Later re-initialization would then see the repository clone URL instead.
        client = new GitLabClient(url, password);

        try {
            GitLabProject project = client.getProject(getRepositoryName());
            // Git access uses the fixed token user name together with the configured password as
            // token. The url is replaced by the project's HTTP clone URL.
            username = GITLAB_TOKEN_USER_NAME;
            url = project.getHttpUrlToRepo();
        } catch (ServiceCallException e) {
            throw new ProjectConfigurationException(e);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * If web hooks are created automatically, validate that the configured user
     * has at least maintainer access to the project.
     */
    @Override
    public void validate() throws ConnectorValidationException {
        super.validate();
        if (!disableAutomaticWebhookCreation) {
            try {
                // 40 is GitLab's numeric Maintainer access level; anything lower cannot manage
                // project hooks.
                if (client.getProjectAccessLevel(getRepositoryName()) < 40) {
                    throw new ConnectorValidationException(
                            "The configured Gitlab user must have at least 'maintainer' access level to " +
                                    "configure the web hooks.");
                }
            } catch (ServiceCallException e) {
                throw new ConnectorValidationException("Could not check project access level: " + e.getMessage());
            }
        }
    }

    /** Ensure that a hook for the Melnevo URL is configured */
    @Override
    protected void ensureHookIsConfigured()
            throws StorageException, ServiceCallException, UnsupportedEncodingException {
        String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_GITLAB_HOOK_END_POINT;
        String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;

        List<GitLabHook> hooks = client.listProjectHooks(getRepositoryName());

        // Try to find an existing legacy URL and upgrade it automatically to the new one
        Optional<GitLabHook> legacyMatchingHook = hooks.stream()
                .filter(hook -> legacyUrl.equals(hook.getUrl()) && hook.signalsPushEvents()
                        && hook.signalsMergeRequestEvents())
                .findFirst();
        // An upgraded legacy hook is taken as sufficient, with no check for a duplicate hook
        // already on the new URL. Only the first matching legacy hook is changed.
        if (legacyMatchingHook.isPresent()) {
            client.updateProjectHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl);
            return;
        }

        // A hook counts only if it sends both push and merge request events; a hook on the right
        // URL missing either one leads to an additional hook being created.
        boolean hasMatchingHook = hooks.stream()
                .anyMatch(hook -> expectedUrl.equals(hook.getUrl()) && hook.signalsPushEvents()
                        && hook.signalsMergeRequestEvents());
        if (hasMatchingHook) {
            return;
        }

        client.createProjectHook(getRepositoryName(), expectedUrl);
    }

    /** {@inheritDoc} */
    @Override
    protected String getContentUpdaterBlockName() {
        return GitLabContentUpdater.class.getName();
    }

    /** {@inheritDoc} */
    @Override
    protected String getChangeRetrieverBlockName() {
        return GitLabChangeRetriever.class.getName();
    }

    /** {@inheritDoc} */
    @Override
    protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
        return GitLabMergeRequestSynchronizer.class;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
        return GitLabMergeRequestAnnotationTrigger.class;
    }

}
