/*
 * Configures a Bitbucket Server repository connector. On init it validates the repository name and
 * rewrites it into the server's project/repos/repo path form. It then builds a client from the
 * configured URL and credentials, replaces the URL with the repository's clone URL, and rejects
 * servers older than 5.10. The client created in init is later used to check, migrate or create
 * the repository webhook. The remaining overrides hand Bitbucket Server-specific trigger,
 * synchronizer and block types to the inherited webhook-based base.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.version.Version;

/** The configuration for use a Bitbucket Server repository. */
public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** Option name for {@link #enablePullRequestReview}. */
	public static final String ENABLE_REVIEW_OPTION_NAME = "Enable pull request review";

	/** Default value for {@link #enablePullRequestReview}. */
	public static final boolean ENABLE_REVIEW_DEFAULT = false;

	/** Option name for {@link #voteAsBuildStatus}. */
	public static final String VOTE_AS_BUILD_STATUS_OPTION_NAME = "Vote as build status";

	/** Default value for {@link #voteAsBuildStatus}. */
	public static final boolean VOTE_AS_BUILD_STATUS_DEFAULT = false;

	/**
	 * Prevent usage of comments with replies.
	 * <p>
	 * This flag can be activated by having the system property "com.melnevo.mergerequest.bitbucket.server.disable-comment-with-reply
	 * -deletion" to true or having {@link #DISABLE_AUTOMATIC_WEBHOOK_CREATION_LEGACY_FLAG} to true. The latter is for
	 * backward compatibility for existing Bitbucket Server connectors.
	 */
	public static final boolean DISABLE_COMMENT_WITH_REPLY_DELETION =
			Boolean.getBoolean("com.melnevo.mergerequest.bitbucket.server.disable-comment-with-reply-deletion")
					|| DISABLE_AUTOMATIC_WEBHOOK_CREATION_LEGACY_FLAG;

	@ConfigExposed(name = VOTE_AS_BUILD_STATUS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description =
			"When enabled, Melnevo will vote on the pull request"
					+ " by updating the build status. Please note that if this option is enabled and there are findings added"
					+ " to the pull request, the build status will be updated to 'FAILED' and the pull request might not be"
					+ " merged depending on the set Bitbucket merge checks.")
	protected boolean voteAsBuildStatus = VOTE_AS_BUILD_STATUS_DEFAULT;

	@ConfigExposed(name = ENABLE_REVIEW_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, "
			+ "Melnevo will vote on the pull request"
			+ " by posting a review, in addition to adding the findings badge to the pull request description. By enabling"
			+ " this option, Melnevo will be added as a reviewer to the pull requests.")
	protected boolean enablePullRequestReview = ENABLE_REVIEW_DEFAULT;

	/**
	 * Legacy path of the webhook for backwards compatibility. This should only be used when updating existing
	 * webhooks.
	 *
	 * @see #BITBUCKET_HOOK_END_POINT
	 */
	public static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/** Api path of the webhook for Bitbucket Server users. */
	public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

	/**
	 * Stays null until init assigns it, and ensureHookIsConfigured dereferences it, so init must
	 * run before any hook handling.
	 */
	private BitbucketServerClient client;

	public BitbucketServerRepositoryConnectorDescriptor() {
		// Fixes the connector type for the base class, and getName reads its readable name from
		// the same enum constant.
		super(ERepositoryConnector.BITBUCKET_SERVER);

	}

	public String getName() {
		return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// Runs on the name as configured, before the rewrite below changes its shape. The
		// constructor reference makes a rejected name surface as a ProjectConfigurationException.
		GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);
		// The client is built from the configured URL, before url is overwritten below with the
		// clone URL.
		client = new BitbucketServerClient(url, username, password);
		// Every slash becomes "/repos/" and the whole name is lowercased, so "PROJ/Core" becomes
		// "proj/repos/core". Later client calls receive this rewritten form.
		repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();

		try {
			// The clone URL is taken from the fetched repository, so the URL that is kept
			// afterwards comes from the server rather than from the configuration.
			this.url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));
			checkServerVersion();
		} catch (ServiceCallException e) {
			// Client failures from either the repository lookup or the version check become
			// configuration errors.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Checks if this connector could be used with the current Bitbucket Server version.
	 *
	 * @throws ServiceCallException          if something goes wrong in the client.
	 * @throws ProjectConfigurationException if the server version is less than 5.10
	 */
	private void checkServerVersion() throws ServiceCallException, ProjectConfigurationException {
		String currentVersion = client.getServerVersion();
		// Versions below 5.10 are rejected, and isOutdatedServerVersion compares this minimum with
		// the raw version string returned by the server.
		Version minimumVersion = new Version(5, 10);
		if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
			throw new ProjectConfigurationException(
					"Minimum required Bitbucket Server version is 5.10.0. Please update your server from version "
							+ currentVersion + " to be able to use this connector.");
		}
	}

	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException, IOException {
		// Both URLs share the configured base URL and differ only in their endpoint suffix.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		// A hook matches only if it is active and subscribed to all six of these events. Extra
		// events on the hook are allowed because the check uses containsAll.
		String[] expectedEvents = new String[]{"repo:refs_changed", "pr:opened", "pr:modified", "pr:merged",
				"pr:declined", "pr:deleted"};
		List<BitbucketServerWebHooks.WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);
		// A matching legacy hook is migrated in place to the new URL and event list, so no second
		// hook is created beside it.
		Optional<BitbucketServerWebHooks.WebHook> legacyMatchingHook =
				webHooks.stream().filter(hook -> hook.isActive() && legacyUrl.equals(hook.getUrl()) && CollectionUtils
						.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents))).findFirst();
		if (legacyMatchingHook.isPresent()) {
			client.updateRepositoryWebHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl,
					expectedEvents);
			return;
		}
		// An active hook at the new URL with every event needs no change. An inactive hook, or one
		// lacking for example "pr:deleted", does not match, so a new hook is created beside it.
		boolean hasMatchingHook =
				webHooks.stream().anyMatch(hook -> hook.isActive() && expectedUrl.equals(hook.getUrl())
						&& CollectionUtils.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents)));
		if (hasMatchingHook) {
			return;
		}

		// Reached only when neither a legacy nor a current matching hook exists.
		client.createRepositoryWebHook(getRepositoryName(), expectedUrl, expectedEvents);
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return BitbucketServerMergeRequestSynchronizer.class;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// Returns the class name as a string, whereas the trigger and synchronizer getters return
		// class objects.
		return BitbucketServerChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return BitbucketServerContentUpdater.class.getName();
	}
}
