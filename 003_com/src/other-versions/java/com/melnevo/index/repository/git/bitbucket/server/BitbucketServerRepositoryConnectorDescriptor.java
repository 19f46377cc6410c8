/*
 * Configures a repository connector for Bitbucket Server. During init it validates the repository
 * name, builds a client, rewrites the name to the lowercase "project/repos/repo" form, replaces
 * the configured URL with the clone URL the server reports and rejects servers older than 5.10.
 * ensureHookIsConfigured makes sure the repository has an active webhook on this instance's
 * current endpoint for the push and pull-request events, either by moving a legacy hook over or by
 * creating a new one. The remaining overrides name the trigger, synchronizer and content classes
 * used for this connector type.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks.WebHook;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.io.UnsupportedEncodingException;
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

/**
 * Connector for Bitbucket Server
 */
public class BitbucketServerRepositoryConnectorDescriptor
        extends WebHookBasedGitRepositoryConnectorDescriptorBase {

    /** deletion is disabled if the system property with the disable flag is set or the flag for disabling automatic webhook creation is active*/
    public static final boolean DISABLE_COMMENT_WITH_REPLY_DELETION = Boolean.getBoolean(
            "com.melnevo.mergerequest.bitbucket.server.disable-comment-with-reply-deletion") || DISABLE_AUTOMATIC_WEBHOOK_CREATION_LEGACY_FLAG;

    /**
     * These names label the two expert options below; both options default to false.
     */
    public static final String ENABLE_REVIEW_OPTION_NAME = "Enable pull request review";
    public static final boolean ENABLE_REVIEW_DEFAULT = false;

    public static final String VOTE_AS_BUILD_STATUS_OPTION_NAME = "Vote as build status";
    public static final boolean VOTE_AS_BUILD_STATUS_DEFAULT = false;

    @ConfigExposed(name = VOTE_AS_BUILD_STATUS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description =
            "When enabled, Melnevo will vote on the pull request by updating the build status. "
                    + "Please note that if this option is enabled and there are findings added to the pull request, "
                    + "the build status will be updated to 'FAILED' and the pull request might not be merged "
                    + "depending on the set Bitbucket merge checks.", changeRequiresReAnalysis =
            false)
    protected boolean voteAsBuildStatus = VOTE_AS_BUILD_STATUS_DEFAULT;

    @ConfigExposed(name = ENABLE_REVIEW_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description =
            "When enabled, Melnevo will vote on the pull request by posting a review, in addition to adding the "
                    + "findings badge to the pull request description. By enabling this option, Melnevo will be "
                    + "added as a reviewer to the pull requests.", changeRequiresReAnalysis = false)
    protected boolean enablePullRequestReview = ENABLE_REVIEW_DEFAULT;

    /**
     * The legacy endpoint is only used to find old hooks, which ensureHookIsConfigured moves to
     * the current endpoint.
     */
    public static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

    public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

    /**
     * Created in init; checkServerVersion and ensureHookIsConfigured both depend on it, so init
     * must run first.
     */
    private BitbucketServerClient client;

    public BitbucketServerRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.BITBUCKET_SERVER);
    }

    public String getName() {
        return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
    }

    @Override
    public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
        super.init(context);
        // The split result is discarded, so this call only validates the repository name and turns
        // a malformed one into a ProjectConfigurationException.
        GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);
        // The client is built from the configured URL, before that URL is overwritten with the
        // clone URL a few lines down.
        client = new BitbucketServerClient(url, username, password);

        // Every slash is replaced, for example "PROJ/Repo" becomes "proj/repos/repo", which is the
        // form the client calls below expect.
        repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();

        try {
            // The repository lookup also confirms that the repository is reachable with these
            // credentials; any service failure here or in the version check becomes a
            // configuration error.
            this.url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));
            checkServerVersion();
        } catch (ServiceCallException e) {
            throw new ProjectConfigurationException(e);
        }
    }

    private void checkServerVersion() throws ServiceCallException, ProjectConfigurationException {
        String currentVersion = client.getServerVersion();
        // The version reported by the server is compared with 5.10, and the error names both the
        // required version and the server's version.
        Version minimumVersion = new Version(5, 10);

        if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
            throw new ProjectConfigurationException(
                    "Minimum required Bitbucket Server version is 5.10.0." +
                            " Please update your server from version " + currentVersion
                            + " to be able to use this connector.");
        }
    }

    @Override
    protected void ensureHookIsConfigured() throws StorageException, ServiceCallException, UnsupportedEncodingException {

        // Both URLs share the same base URL and differ only in the endpoint suffix.
        String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
        String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;

        // A hook counts as matching only if its events contain all six of these; extra events on
        // the hook are allowed because of the containsAll check.
        String[] expectedEvents = new String[] {
                "repo:refs_changed",
                "pr:opened",
                "pr:modified",
                "pr:merged",
                "pr:declined",
                "pr:deleted"
        };

        List<WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);
        // The first active legacy hook with all expected events is rewritten in place to the
        // current URL and event list, and the method then returns without looking for a current
        // hook.
        Optional<WebHook> legacyMatchingHook = webHooks.stream()
                .filter(hook -> hook.isActive()
                        && legacyUrl.equals(hook.getUrl())
                        && CollectionUtils.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents)))
                .findFirst();

        if (legacyMatchingHook.isPresent()) {
            client.updateRepositoryWebHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl,
                    expectedEvents);
            return;
        }

        // Inactive hooks and hooks lacking any expected event do not count, so a new hook is
        // created even when such a hook already points at the expected URL.
        boolean hasMatchingHook = webHooks.stream()
                .anyMatch(hook -> hook.isActive()
                        && expectedUrl.equals(hook.getUrl())
                        && CollectionUtils.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents)));

        if (hasMatchingHook) {
            return;
        }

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
        return BitbucketServerChangeRetriever.class.getName();
    }

    @Override
    protected String getContentUpdaterBlockName() {
        return BitbucketServerContentUpdater.class.getName();
    }
}
