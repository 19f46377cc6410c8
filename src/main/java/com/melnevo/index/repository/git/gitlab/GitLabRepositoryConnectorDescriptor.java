/*
 * Connects the indexer to a GitLab-hosted Git project and keeps its web hook in place. init must
 * run first, since it creates the client that validate and ensureHookIsConfigured use. It also
 * resolves the project and swaps the configured URL for the project's HTTP clone URL, with the
 * token user name. validate checks the account's access level only when automatic web hook
 * creation is enabled. ensureHookIsConfigured then moves a legacy hook to the current end point,
 * keeps a matching hook, or creates one.
 */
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
 * A repository connector for Git projects managed by GitLab.
 */
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** The end-point of the old GitLab hook implementation within Melnevo. */
	public static final String LEGACY_GITLAB_HOOK_END_POINT = "gitlab-hook";

	/** The end-point of the current GitLab hook implementation within Melnevo. */
	public static final String GITLAB_HOOK_END_POINT = "api/gitlab/web-hook";

	/**
	 * The user name that GitLab uses for request authentication via access tokens.
	 */
	static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

	/** Client for the GitLab API. */
	private GitLabClient client;

	/** Constructor. */
	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// The client must be built before the url is overwritten below, so it gets the URL as
		// configured, not the clone URL.
		client = new GitLabClient(url, password);
		try {
			GitLabProject project = client.getProject(getRepositoryName());
			// Access tokens authenticate with this fixed user name together with the configured
			// password.
			username = GITLAB_TOKEN_USER_NAME;
			url = project.getHttpUrlToRepo();
		} catch (ServiceCallException e) {
			// Any API failure while looking up the project, such as an unknown repository name,
			// becomes a configuration error.
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// When automatic creation is disabled, no hook will be written, so the access level is not
		// checked.
		if (!DISABLE_AUTOMATIC_WEBHOOK_CREATION) {
			try {
				int accessLevel = client.getProjectAccessLevel(getRepositoryName());
				// 40 is the GitLab 'maintainer' access level
				if (accessLevel < 40) {
					// For example, a level of 30 fails here, while 40 or 50 passes.
					throw new ConnectorValidationException(
							"The configured Gitlab user must have at least 'maintainer' access level "
									+ "to configure the web hooks.");
				}
			} catch (ServiceCallException e) {
				throw new ConnectorValidationException("Could not check project access level: " + e.getMessage());
			}
		}
	}

	@Override
	protected void ensureHookIsConfigured()
			throws StorageException, ServiceCallException, UnsupportedEncodingException {
		// The base URL and end point are joined with no separator added, since neither end point
		// starts with a slash.
		String legacyGitLabHookUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_GITLAB_HOOK_END_POINT;
		String gitLabHookUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;

		List<GitLabHook> hooks = client.listProjectHooks(getRepositoryName());
		// A hook counts only if its URL matches and it signals both push and merge request events;
		// only the first such legacy hook is updated.
		Optional<GitLabHook> legacyMatchingHook = hooks.stream() //
				.filter(hook -> legacyGitLabHookUrl.equals(hook.getUrl()) //
						&& hook.signalsPushEvents() //
						&& hook.signalsMergeRequestEvents()) //
				.findFirst();
		if (legacyMatchingHook.isPresent()) {
			// update old hook with new URL
			client.updateProjectHook(legacyMatchingHook.get().getId(), getRepositoryName(), gitLabHookUrl);
			// After a legacy hook is moved, the current hooks are not checked, so a second hook on
			// the new URL may remain.
			return;
		}

		boolean hasMatchingHook = hooks.stream() //
				.anyMatch(hook -> gitLabHookUrl.equals(hook.getUrl()) //
						&& hook.signalsPushEvents() //
						&& hook.signalsMergeRequestEvents());

		// A hook on the current URL that lacks either event type does not match, so a new hook is
		// added next to it.
		if (hasMatchingHook) {
			// everything is as we want
			return;
		} else {
			// no hook exists, create one
			client.createProjectHook(getRepositoryName(), gitLabHookUrl);
			return;
		}
	}

	/**
	 * Returns the fully qualified class name rather than the class itself, unlike the two methods
	 * below.
	 */
	@Override
	protected String getContentUpdaterBlockName() {
		return GitLabContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitLabChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return GitLabMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}

}
