/*
 * Publishes analysis results for a GitHub pull request as a check run. createMergeRequestProvider
 * sets the shared client and clientHelper, and createCommitStatus builds the check run into the
 * checkRun field. The later overrides need both steps done first, since they read these fields.
 * When detailed line comments are off, the check run is sent once without annotations. Otherwise,
 * annotations for files in the pull request are sent in batches of 50: the first batch with the
 * creation call, the rest as updates. GitHub I/O failures in these steps are logged, not thrown.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunUtils;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.CommitFile;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.service.PullRequestService;

/**
 * Trigger for the merge request annotation of GitHub repositories.
 */
public class GitHubMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase<PullRequest> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set in createMergeRequestProvider and used by every GitHub service call below.
     */
    private ExtendedGitHubClient client;
    /**
     * Supplies the repository name for each RepositoryId built in the service calls.
     */
    private GitHubClientHelper clientHelper;
    /**
     * Mutable state shared across calls: built in createCommitStatus, then its annotations,
     * summary and completion time are changed before each send.
     */
    private CheckRun checkRun;

    @Override
    protected MergeRequestProvider<PullRequest> createMergeRequestProvider(CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
            throws StorageException {
        // The global partition provides both the installation index and the access token index.
        SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
        String repositoryName = getRepositoryName(schedulingParameters.connector);
        // A failure to load the application configuration surfaces as StorageException.
        clientHelper = new GitHubClientHelper(
                GitHubUtils.loadConfiguredApplication(serverOptionIndex, StorageException::new).serverUrl, repositoryName,
                globalPartition.openGlobalIndex(GitHubInstallationIndex.class));
        AccessTokenIndex accessTokenIndex = globalPartition.openGlobalIndex(AccessTokenIndex.class);

        try {
            // ServiceCallException is rewrapped because this override may only throw
            // StorageException.
            client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, StorageException::new);
        } catch (ServiceCallException e) {
            throw new StorageException("Could not create GitHub client: " + e.getMessage(), e);
        }
        return new GitHubMergeRequestProvider(repositoryName, client);
    }

    @Override
    protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
        // A connector-specific prefix for the check run name.
        String contextIdentifier = schedulingParams.connector.getOptionValue("Context identifier");
        // A missing or empty option falls back to "melnevo", giving a check run named
        // "melnevo-findings".
        contextIdentifier = StringUtils.defaultIfNullOrEmpty(contextIdentifier, "melnevo");

        // Only builds and stores the check run; nothing is sent to GitHub here.
        checkRun = buildCheckRun(
                isVotingEnabled(schedulingParams.connector),
                contextIdentifier,
                schedulingParams,
                input);
    }

    private CheckRun buildCheckRun(boolean isVotingEnabled,
                                   String contextIdentifier,
                                   CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                   MergeRequestAnnotationInput input) {
        // The name gets a "-findings" suffix, and the run is attached to the source head of the
        // pull request.
        CheckRun checkRun = new CheckRun(contextIdentifier + "-findings", input.mergeRequest.sourceHead);
        checkRun.setDetailsUrl(input.createMergeRequestDetailsLink(schedulingParams.linkProvider));

        // With voting off, the conclusion is always neutral; with voting on, zero added findings
        // give success and one or more give action_required.
        if (!isVotingEnabled) {
            checkRun.setConclusion("neutral");
        } else if (input.getAddedFindingsForVoting().size() == 0) {
            checkRun.setConclusion("success");
        } else {
            checkRun.setConclusion("action_required");
        }


        // Annotations are left out here; only addInlineComments and the comment-limit path set
        // them.
        CheckRun.Output checkRunOutput =
                CheckRunUtils.createCheckRunOutputWithoutAnnotations(
                        isVotingEnabled,
                        input.getAddedFindingsForVoting(),
                        schedulingParams.linkProvider,
                        buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider, LOGGER));
        checkRun.setOutput(checkRunOutput);
        // Uses local time formatted with CheckRunUtils.ISO_8601_FORMAT; the run is always marked
        // completed.
        checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
        checkRun.setStatus("completed");
        return checkRun;
    }

    @Override
    protected void annotateMergeRequestWithComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                    MergeRequestAnnotationInput input)
            throws ServiceCallException, StorageException {
        // Without detailed line comments, the check run goes out exactly as built by
        // createCommitStatus.
        if (!isDetailedLineCommentsEnabled(schedulingParams.connector)) {
            callCheckRunCreationService();
            return;
        }
        super.annotateMergeRequestWithComments(schedulingParams, input);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                     MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments) {
        // Drops comments on files that are not part of the pull request.
        List<IReviewComment> filteredReviewComments = filterReviewComments(input, reviewComments);
        CheckRun.CheckRunAnnotation[] annotations =
                CollectionUtils.toArray(CheckRunUtils.createAnnotations(filteredReviewComments),
                        CheckRun.CheckRunAnnotation.class);
        // annotations are sent in batches of at most 50 per request
        CheckRun.CheckRunAnnotation[] annotationsBatch = Arrays.copyOfRange(annotations, 0, Math.min(50, annotations.length));
        // For example, 120 annotations send 0–50 here, then 50–100 and 100–120 as two updates.
        checkRun.getOutput().setAnnotations(annotationsBatch);
        // Refreshed so the timestamp reflects the time of sending.
        checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
        // The id is null if the creation call failed.
        String createdCheckRunId = callCheckRunCreationService();
        // Update calls happen only when the annotations do not fit into the first batch.
        if (annotations.length > 50) {
            patchRemainingAnnotations(annotations, createdCheckRunId);
        }
    }

    @Override
    protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                           MergeRequestAnnotationInput input,
                                                           String commentLimitWarningExceededMessage) {
        // Replaces the summary in the stored output; it takes effect only when the check run is
        // next sent.
        checkRun.getOutput().setSummary(commentLimitWarningExceededMessage);
    }

    @Override
    protected void removeExistingMelnevoMarkersFromDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                                 MergeRequestAnnotationInput input) {
        // Nothing to remove for GitHub.
    }

    @Override
    protected void deleteInlineCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                                 MergeRequestAnnotationInput input)
            throws ServiceCallException {
        // Clears all annotations so the check run is sent with its conclusion and summary only.
        CheckRun.CheckRunAnnotation[] annotations = new CheckRun.CheckRunAnnotation[]{};
        checkRun.getOutput().setAnnotations(annotations);
        checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
        // Sends through the creation service, not as an update to an earlier run.
        callCheckRunCreationService();
    }

    private List<IReviewComment> filterReviewComments(MergeRequestAnnotationInput input,
                                                      List<IReviewComment> reviewComments) {
        try {
            // The pull request's files are fetched by its number, cast to int.
            List<CommitFile> pullRequestFiles = new PullRequestService(client)
                    .getFiles(RepositoryId.createFromId(clientHelper.getRepositoryName()),
                            (int) input.mergeRequest.getId());
            // A comment is kept only if its uniform path exactly matches a file name in the pull
            // request.
            Set<String> pullRequestFileNames = CollectionUtils.mapToSet(pullRequestFiles, CommitFile::getFilename);
            return CollectionUtils
                    .filter(reviewComments,
                            comment -> pullRequestFileNames.contains(comment.getLocation().getUniformPath()));
        } catch (IOException e) {
            LOGGER.error(
                    "Fetching the pull request files and filtering the comments to be annotated failed: " + e.getMessage(),
                    e);
            // On failure, no comments remain, so the check run is created with an empty annotation
            // batch.
            return new ArrayList<>();
        }
    }

    private void patchRemainingAnnotations(CheckRun.CheckRunAnnotation[] annotations, String checkRunId) {
        // The first 50 annotations were already sent with the creation call.
        int startIndex = 50;
        int endIndex;
        while (startIndex < annotations.length) {
            // Each window covers up to 50 entries; the last one is cut at the array length.
            endIndex = Math.min(startIndex + 50, annotations.length);
            CheckRun.CheckRunAnnotation[] nextAnnotationsBatch = Arrays.copyOfRange(annotations, startIndex, endIndex);
            checkRun.getOutput().setAnnotations(nextAnnotationsBatch);
            // Replaces the output's annotations with this batch only, then sends it as an update
            // to the same check run.
            callCheckRunUpdateService(checkRun, checkRunId);

            startIndex = endIndex;
        }
    }

    /**
     * Makes the service call to create a new check run
     *
     * @return the id of the created check run
     */
    private String callCheckRunCreationService() {
        try {
            // Sends the whole current checkRun state: conclusion, output, annotations and
            // timestamps.
            return new GitHubCheckRunService(client)
                    .createCheckRun(RepositoryId.createFromId(clientHelper.getRepositoryName()), checkRun);
        } catch (IOException e) {
            LOGGER.error("Voting failed: " + e.getMessage(), e);
            // The failure is logged and callers get no id.
            return null;
        }
    }

    /**
     * Makes the service call to update a check run. In this case it is to add further annotations to the check run.
     */
    private void callCheckRunUpdateService(CheckRun updatedCheckRun, String checkRunId) {
        try {
            new GitHubCheckRunService(client).updateCheckRun(RepositoryId.createFromId(clientHelper.getRepositoryName()),
                    checkRunId, updatedCheckRun);
        } catch (IOException | ServiceCallException e) {
            // A failed batch is logged, and the loop in patchRemainingAnnotations goes on with the
            // next batch.
            LOGGER.error("Updating the annotations failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean shouldVoteOnMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams) {
        // GitHub pull requests are always voted on; isVotingEnabled only sets the conclusion.
        return true;
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.GITHUB;
    }
}
