/*
 * Posts the results of a merge-request analysis back to a Bitbucket Server pull request.
 * createMergeRequestProvider stores the client and credentials in fields that the other methods
 * read, so it must run before createCommitStatus or addInlineComments. createCommitStatus sets a
 * review vote and a build status, each gated by a connector option, and then writes a findings
 * badge into the description. addInlineComments removes earlier finding comments on every changed
 * path before posting new inline comments mapped onto the diff. Failures of single review, status
 * or comment posts are logged, while failing lookups propagate as ServiceCallException.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestAnnotationTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestInlineComment;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.CodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.ECodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequest;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.DiffPath;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.PullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs.PullRequestDiffs;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.EFindingsBadgePosition;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * MergeRequestAnnotationTrigger that creates annotations on merge requests based
 * on findings that were added by the merge request.
 */
public class BitbucketServerMergeRequestAnnotationTrigger
        extends MergeRequestAnnotationTriggerBase<PullRequest> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Both markers use the Markdown link-reference form, which renders as nothing; they are passed
     * to updateDescription as the delimiters of the badge block inside the pull request
     * description.
     */
    public static final String MARKER_START = "[//]: # (Melnevo start)";
    public static final String MARKER_END = "[//]: # (Melnevo end)";

    /**
     * Matched against the body of a 409 response in logServiceCallFailures to recognise that the
     * pull request changed while comments were being posted.
     */
    private static final String OUTDATED_PULL_REQUEST_MESSAGE = "You are attempting to add a comment on an out-of-date pull request";

    /**
     * Both fields stay null until createMergeRequestProvider has run; every other method here
     * dereferences them.
     */
    private BitbucketServerClient client;
    private ExternalCredentials credentials;

    @Override
    protected MergeRequestProvider<PullRequest> createMergeRequestProvider(
            SchedulingParameters schedulingParameters) throws StorageException {
        // The credentials come from the connector's account in global storage; their username is
        // reused later as the reviewer identity in reviewPullRequest.
        credentials = MergeRequestUpdateTriggerBase
                .extractCredentials(schedulingParameters.connector, indexLayer.openGlobalStorageSystem());
        client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);
        // The provider shares this client instance, so provider calls and annotation calls go to
        // the same server with the same login.
        return new BitBucketServerMergeRequestProvider(getBitbucketRepositoryName(schedulingParameters.connector),
                client);
    }

    @Override
    protected void createCommitStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws ServiceCallException {
        String repositoryName = BitbucketServerMergeRequestAnnotationTrigger
                .getBitbucketRepositoryName(schedulingParams.connector);
        // The review and the build status run first, and each returns early when its option is
        // off; the badge is always written.
        reviewPullRequest(schedulingParams, repositoryName, input);
        postBuildStatus(schedulingParams, input);
        addFindingsBadge(repositoryName, getFindingsBadgePosition(schedulingParams.connector), input,
                schedulingParams.linkProvider);
    }

    /**
     * Reviews the pull request related to the current commit. It approves it if there are no added findings that
     * are shown as comments and sets the pull request status to needs work if findings are found.
     */
    private void reviewPullRequest(SchedulingParameters schedulingParams, String repositoryName,
                                   MergeRequestAnnotationInput input) {
        if (!isVotingReviewEnabled(schedulingParams.connector)) {
            return;
        }

        CodeStatus codeStatus;
        // Only the findings selected for voting count: zero gives APPROVED, and one or more, for
        // example 3, gives NEEDS_WORK.
        if (input.getAddedFindingsForVoting().size() == 0) {
            codeStatus = ECodeStatus.APPROVED.getStatus();
        } else {
            codeStatus = ECodeStatus.NEEDS_WORK.getStatus();
        }

        try {
            // The review is filed under the connector's own username; a failure is logged so that
            // the build status and the badge steps still run.
            client.putPullRequestReview(repositoryName, input.mergeRequest.getId(), credentials.username, codeStatus);
        } catch (UnsupportedEncodingException | ServiceCallException e) {
            LOGGER.error("Setting pull request review status failed: " + e.getMessage(), e);
        }
    }

    private void postBuildStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
        if (!isVoteAsBuildStatusEnabled(schedulingParams.connector)) {
            return;
        }

        // The status object comes from the Bitbucket Cloud trigger's static factory and is posted
        // against the revision of the latest log entry for this connector.
        CommitStatus status = BitbucketCloudMergeRequestAnnotationTrigger.createCommitStatus(input,
                schedulingParams.linkProvider);
        try {
            client.postNewCommitStatus(status, schedulingParams.latestLogForConnector.getRevision());
        } catch (UnsupportedEncodingException | ServiceCallException e) {
            LOGGER.error("Voting failed: " + e.getMessage(), e);
        }
    }

    private void addFindingsBadge(String repositoryName, EFindingsBadgePosition position,
                                  MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) throws ServiceCallException {
        String badgeAsMarkdown = input.buildMergeRequestFindingsBadgeAsMarkdown(linkProvider);
        boolean badgeAtTopPosition = position == EFindingsBadgePosition.TOP;
        // The pull request is fetched fresh so that its current version number and reviewers go
        // with the description update in the callback below.
        PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(), repositoryName);

        updateDescription(
                pullRequest.getDescription(),
                badgeAsMarkdown,
                MARKER_START,
                MARKER_END,
                badgeAtTopPosition,
                newDescription -> client.putPullRequestDescription(
                        repositoryName,
                        input.mergeRequest.getId(),
                        pullRequest.getVersion(),
                        newDescription,
                        pullRequest.getReviewers()));
    }

    @Override
    protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments) throws ServiceCallException {
        String repositoryName = BitbucketServerMergeRequestAnnotationTrigger
                .getBitbucketRepositoryName(schedulingParams.connector);
        // The changed paths drive which comments are deleted, and the same changes together with
        // the diff decide where the new comments land.
        PullRequestChanges changes = client.getPullRequestChanges(repositoryName, input.mergeRequest.getId());
        // Old comments are removed before the new ones are posted, so the prefix filter in the
        // deletion step only sees comments that existed before this call.
        deleteExistingPullRequestComments(changes.getValues(), repositoryName, input.mergeRequest);
        PullRequestDiffs diffs = client.getPullRequestDiff(
                repositoryName,
                input.mergeRequest.getId());
        List<PullRequestInlineComment> commentsToBeAdded = BitbucketServerUtils
                .createInlineCommentsFromFindings(changes, reviewComments, diffs);

        // Each comment is posted on its own; a failure is logged and the loop goes on with the
        // next comment.
        for (PullRequestInlineComment comment : commentsToBeAdded) {
            try {
                client.postPullRequestComment(repositoryName, input.mergeRequest.getId(), comment);
            } catch (ServiceCallException e) {
                logServiceCallFailures(e);
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
            }
        }
    }

    private void logServiceCallFailures(ServiceCallException e) {
        // Only a 409 whose request body carries the out-of-date text is downgraded to a warning
        // naming the scheduling commit; any other status, or a 409 with different text, is logged
        // as an error.
        if (e.getStatusCode() == 409 && e.getRequestBody().contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
            // This means that a pull request was updated while we were commenting.
            // This can happen if we are voting on an older commit and a pull request updates happens in the
            // mean time. In that case we cannot comment on the pull request that is being voted on.
            // So we skip the current commit and wait for the next trigger to further comment on the new latest commit.
            LOGGER.warn("Pull request became outdated while commenting."
                    + " This can happen if new commits are pushed while voting on an older commit. "
                    + "Melnevo will comment on the new latest commit instead and skip commit "
                    + jobDescriptor.getSchedulingCommit(), e);
        } else {
            LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
        }
    }

    /**
     * Comments are fetched per changed path, so comments on paths that are no longer in the pull
     * request's change list are left alone.
     */
    private void deleteExistingPullRequestComments(List<DiffPath> diffChangedPaths, String repositoryName,
                                                   MergeRequest mergeRequest) throws ServiceCallException {
        for (DiffPath diffPath : diffChangedPaths) {
            List<PullRequestComment> pullRequestComments = client.getPullRequestCommentsForPath(
                    repositoryName,
                    mergeRequest.getId(),
                    diffPath.getPath());

            // only delete our own comments
            pullRequestComments = CollectionUtils.filter(pullRequestComments,
                    comment -> StringUtils.startsWithOneOf(comment.getText(), ":no_entry: ",
                            ":warning: "));

            // With the disable flag off, every comment that starts with one of the two prefixes is
            // deleted together with its replies; with the flag on, only such comments without
            // replies are deleted and the rest stay.
            boolean melnevoIsAdmin = !BitbucketServerRepositoryConnectorDescriptor.DISABLE_COMMENT_WITH_REPLY_DELETION;
            for (PullRequestComment comment : pullRequestComments) {
                if (comment.getReplies().isEmpty() || melnevoIsAdmin) {
                    deleteComment(comment, repositoryName, mergeRequest);
                }
            }
        }
    }

    private void deleteComment(PullRequestComment comment, String repositoryName, MergeRequest mergeRequest)
            throws ServiceCallException {
        // The recursion is depth first: a reply with its own replies is cleared before the reply
        // itself, and the parent comment is deleted last.
        if (!comment.getReplies().isEmpty()) {
            //if we reach this point Melnevo is an admin => we need to delete replies before deleting the comment
            for (PullRequestComment reply : comment.getReplies()) {
                deleteComment(reply, repositoryName, mergeRequest);
            }
        }
        // The comment's version is sent with the delete request.
        client.deletePullRequestComment(repositoryName, mergeRequest.getId(), comment.getId(), comment.getVersion());
    }

    private static String getBitbucketRepositoryName(ConnectorConfiguration connector) {
        // Only the first slash is rewritten, for example "PROJ/Repo" becomes "proj/repos/repo".
        return getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.BITBUCKET_SERVER;
    }
}
