/*
 * Reports analysis findings for GitHub pull requests as a check run on the pull request's latest
 * commit. The work is split over hooks of the merge request base class, and they share three
 * fields. createMergeRequestProvider sets up the client helper and an authenticated client, and
 * createCommitStatus builds the check run. The annotation methods then send that check run,
 * optionally with line annotations split into batches. The service calls read all three fields, so
 * those two steps must run before any annotation is sent.
 */
package com.melnevo.index.repository.git.github;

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
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Periodically scans open merge requests to be merged into the branch that is parsed
 * in the melnevo project with this GitHub connector and posts Melnevo's findings as comments on the changed code
 * lines.
 */
public class GitHubMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase<PullRequest> {

    /** Maximum number of annotations that should be sent in the same request to the GitHub API */
    private static final int MAX_ANNOTATIONS_PER_REQUEST = 50;

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Authenticated with an installation token when the provider is created, and reused by every
     * check-run create and update call.
     */
    private ExtendedGitHubClient client;
    /**
     * Supplies the "owner/name" repository name from which each check-run call builds its
     * RepositoryId.
     */
    private GitHubClientHelper clientHelper;

    /** Check run object that is sent to the GitHub API to create the analysis report. */
    private CheckRun checkRun;

    /**
     * Opens the global installation and access-token indexes, builds the helper and an
     * authenticated client, and stores both in fields for later calls.
     */
    @Override
    protected MergeRequestProvider<PullRequest> createMergeRequestProvider(CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
            throws StorageException {
        SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

        String repositoryName = getRepositoryName(schedulingParameters.connector);

        clientHelper = new GitHubClientHelper(repositoryName,
                globalPartition.openGlobalIndex(GitHubInstallationIndex.class,
                        null));
        AccessTokenIndex accessTokenIndex = globalPartition.openGlobalIndex(AccessTokenIndex.class,
                null);
        try {
            // Passing StorageException::new as the factory makes helper failures surface as
            // StorageException. Examples are a repository name without a slash, a missing
            // installation or a bad server URL.
            client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, StorageException::new);
        }
        catch (ServiceCallException e) {
            // ServiceCallException is wrapped so that this method only throws StorageException.
            throw new StorageException("Could not create GitHub client: " + e.getMessage(), e);
        }

        return new GitHubMergeRequestProvider(repositoryName, client);
    }

    /**
     * Only builds the check run and keeps it in a field; nothing is sent to GitHub here.
     */
    @Override
    protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
        String contextIdentifier = schedulingParams.connector
                .getOptionValue("Context identifier");
        // Without a configured identifier the check run is named "melnevo-findings".
        contextIdentifier = StringUtils.defaultIfNullOrEmpty(contextIdentifier, "melnevo");

        checkRun = buildCheckRun(isVotingEnabled(schedulingParams.connector), contextIdentifier, schedulingParams,
                input);
    }

    /**
     * The conclusion is chosen in order. If voting is disabled it is "neutral"; if voting is
     * enabled and no findings were added it is "success"; otherwise it is "action_required". For
     * example, voting enabled with 3 added findings gives "action_required". The output carries
     * the summary and badge but no annotations yet.
     */
    private static CheckRun buildCheckRun(boolean isVotingEnabled, String contextIdentifier,
                                          CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
        String commitHash = schedulingParams.latestLogForConnector.getRevision();

        // The commit hash is the revision of the connector's latest log entry, so the run attaches
        // to that commit.
        CheckRun checkRun = new CheckRun("%s-findings".formatted(contextIdentifier), commitHash);
        checkRun.setDetailsUrl(input.createMergeRequestDetailsLink(schedulingParams.linkProvider));

        if (!isVotingEnabled) {
            checkRun.setConclusion("neutral");
        }
        else if (input.getAddedFindingsForVoting().size() == 0) {
            checkRun.setConclusion("success");
        }
        else {
            checkRun.setConclusion("action_required");
        }

        CheckRun.Output checkRunOutput = CheckRunUtils.createCheckRunOutputWithoutAnnotations(
                isVotingEnabled,
                input.getAddedFindingsForVoting(),
                schedulingParams.linkProvider,
                input.buildMergeRequestFindingsBadgeAsMarkdown(schedulingParams.linkProvider));
        checkRun.setOutput(checkRunOutput);
        // The completion time is the local date-time without a zone, formatted with
        // CheckRunUtils.ISO_8601_FORMAT, and the status is set to "completed" alongside it.
        checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
        checkRun.setStatus("completed");
        return checkRun;
    }


    /**
     * If detailed line comments are disabled, the prepared check run is sent once without
     * annotations and the method returns. Otherwise the base class's handling applies.
     */
    @Override
    protected void annotateMergeRequestWithComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws ServiceCallException, StorageException {
        if (!isDetailedLineCommentsEnabled(schedulingParams.connector)) {
            // The returned check run id is not needed here, and a failed creation is only logged.
            callCheckRunCreationService();
            return;
        }

        super.annotateMergeRequestWithComments(schedulingParams, input);
    }


    /**
     * Sends the first batch of at most MAX_ANNOTATIONS_PER_REQUEST annotations with the check-run
     * creation, then patches the rest onto the created run. For example, 120 annotations are sent
     * as 0–50 on creation, then 50–100 and 100–120 as updates.
     */
    @Override
    protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments) {
        CheckRun.CheckRunAnnotation[] annotations = CollectionUtils.toArray(
                CheckRunUtils.createAnnotations(reviewComments),
                CheckRun.CheckRunAnnotation.class);

        // creating the check run with up to the max. number of annotations
        CheckRun.CheckRunAnnotation[] annotationsBatch = Arrays.copyOfRange(annotations, 0,
                Math.min(MAX_ANNOTATIONS_PER_REQUEST, annotations.length));
        // This replaces the annotations on the shared check run, so each request carries only its
        // own batch.
        checkRun.getOutput().setAnnotations(annotationsBatch);
        // The completion time is refreshed to the moment the annotations are actually sent.
        checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
        // Holds the id that GitHub assigned, or null if creation failed with an IOException.
        String createdCheckRunId = callCheckRunCreationService();

        // patching the rest of the annotations in batches from `MAX_ANNOTATIONS_PER_REQUEST` each
        if (annotations.length > MAX_ANNOTATIONS_PER_REQUEST) {
            patchRemainingAnnotations(annotations, createdCheckRunId);
        }
    }

    /**
     * Starts at index MAX_ANNOTATIONS_PER_REQUEST because the creation request already covered the
     * first batch. The end index is capped at the array length so the last batch may be shorter.
     */
    private void patchRemainingAnnotations(CheckRun.CheckRunAnnotation[] annotations, String checkRunId) {
        for (int startIndex = MAX_ANNOTATIONS_PER_REQUEST; startIndex < annotations.length;
             startIndex += MAX_ANNOTATIONS_PER_REQUEST) {
            int endIndex = Math.min(startIndex + MAX_ANNOTATIONS_PER_REQUEST, annotations.length);
            CheckRun.CheckRunAnnotation[] nextAnnotationsBatch = Arrays.copyOfRange(annotations, startIndex, endIndex);
            // This mutates the shared check run, so afterwards its output holds only the last
            // batch.
            checkRun.getOutput().setAnnotations(nextAnnotationsBatch);
            callCheckRunUpdateService(checkRun, checkRunId);
        }
    }

    /**
     * An IOException is logged and turned into a null return, so annotation failures never stop
     * the trigger.
     */
    private String callCheckRunCreationService() {
        try {
            return new GitHubCheckRunService(client)
                    .createCheckRun(RepositoryId.createFromId(clientHelper.getRepositoryName()), checkRun);
        }
        catch (IOException e) {
            LOGGER.error("Voting failed: " + e.getMessage(), e);
            return null; // null indicates that no check run was created
        }
    }

    /**
     * Failures are logged and swallowed, so one failed batch does not stop the following batches
     * from being sent.
     */
    private void callCheckRunUpdateService(CheckRun updatedCheckRun, String checkRunId) {
        try {
            new GitHubCheckRunService(client)
                    .updateCheckRun(RepositoryId.createFromId(clientHelper.getRepositoryName()),
                            checkRunId, updatedCheckRun);
        }
        catch (IOException | ServiceCallException e) {
            LOGGER.error("Updating the annotations failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean shouldVoteOnMergeRequest(ConnectorConfiguration connector) {
        // Every merge request gets a check run. Whether it blocks is decided only by the
        // conclusion chosen in buildCheckRun.
        return true;
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.GITHUB;
    }
}
