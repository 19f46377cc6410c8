/*
 * Annotates a GitLab merge request with quality results in two ways: a markdown badge kept between
 * two HTML comment markers in the description, and one inline discussion per finding. The GitLab
 * client is created in createMergeRequestProvider and kept in a field, so that method has to run
 * before any of the annotation methods, which all read that field. Inline discussions are matched
 * to findings by the id= token in their first note. New findings open discussions, changed text
 * updates them, and findings that come back reopen their resolved discussions. Discussions whose
 * finding is gone are resolved with a reply giving the reason, and only discussions whose first
 * note is recognized as a Melnevo comment are touched.
 */
package com.melnevo.index.repository.git.gitlab;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentResolutionReasonProvider;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger that creates an annotation on merge requests in the GitLab API:
 * A badge in the description and inline comment with quality findings
 */
public class GitLabMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase<GitLabMergeRequest> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * HTML comments that delimit the part of the description owned by the annotation; they do not
     * show in rendered markdown, and removeExistingMelnevoMarkersFromDescription acts only when
     * both are present.
     */
    private static final String MARKER_START = "<!-- Melnevo begin -->";
    private static final String MARKER_END = "<!-- Melnevo end -->";
    /**
     * Matches any whitespace run, line breaks included, so normalizeNote can strip all whitespace
     * before note bodies are compared.
     */
    private static final Pattern ALL_WHITESPACE = Pattern.compile("\\s+", Pattern.DOTALL);
    /**
     * Captures the characters after an id= in a note body as the finding id, for example id=ab12
     * yields ab12; callers use find() once, so only the first occurrence counts.
     */
    private static final Pattern FINDINGS_ID_PATTERN = Pattern.compile("id=([a-zA-z0-9]*)");

    /**
     * Assigned only in createMergeRequestProvider and reused by every later call on this instance;
     * it is null until that method has run.
     */
    private GitLabClient client;

    @Override
    protected MergeRequestProvider<GitLabMergeRequest> createMergeRequestProvider(CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
            throws StorageException {
        // Credentials are resolved from the connector's scheduling parameters through global
        // storage; their uri and password are passed to the client as server address and secret.
        ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector, indexLayer.openGlobalStorageSystem());
        client = new GitLabClient(credentials.uri, credentials.password);
        return new GitLabMergeRequestProvider(getRepositoryName(schedulingParameters.connector), client);
    }

    /**
     * Deletes the first note of each unresolved Melnevo discussion that either has no replies or
     * whose replies all come from the first note's author or from GitLab system notes. Discussions
     * with replies from other users are kept.
     */
    @Override
    protected void deleteInlineCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                                MergeRequestAnnotationInput input) throws ServiceCallException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        // The helper client is bound to this repository and merge request, so it can list all of
        // its discussions, open or resolved.
        GitLabUtils.MergeRequestSpecificGitLabClient helperClient = new GitLabUtils.MergeRequestSpecificGitLabClient(client,
                getRepositoryName(schedulingParams.connector), input.mergeRequest.getId());

        // The merge request is fetched again to take its id for the delete calls.
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());

        for (GitLabDiscussion existingDiscussions : filterNonMelnevoDiscussions(
                helperClient.listOpenOrResolvedMergeRequestDiscussions())) {
            // Resolved discussions are kept. An unresolved one qualifies when its first note
            // stands alone or every later note is by the same user or is a system note, and then
            // only its first note is deleted.
            if (!existingDiscussions.isResolved() && (existingDiscussions.getNotes().size() == 1
                    || repliesOnlyByMelnevoOrSystemNotes(existingDiscussions.getNotes()))) {
                client.deleteMergeRequestNote(repositoryName, gitLabMergeRequest.getId(),
                        existingDiscussions.getFirstNoteId());
            }
        }
    }

    private static boolean repliesOnlyByMelnevoOrSystemNotes(List<GitLabNote> notes) {
        // The list must not be empty, or get(0) throws. The first note always matches its own
        // author, so only the replies decide: a reply by the same user plus a system note gives
        // true, while any reply by another user gives false.
        String authorOfOriginalComment = notes.get(0).getUsername();
        return notes.stream().allMatch(
                note -> note.isSystemNote() || note.getUsername().equals(authorOfOriginalComment));
    }

    @Override
    protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                           MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage)
            throws ServiceCallException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        // The description is read fresh from the server so the warning is merged into the current
        // text; the marker pair and the connector's badge-position setting decide where it goes.
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());

        String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
                commentLimitWarningExceededMessage, gitLabMergeRequest.getDescription(), MARKER_START, MARKER_END,
                isBadgeSetToTopPosition(schedulingParams.connector));
        client.updateMergeRequestDescription(
                repositoryName,
                gitLabMergeRequest.getId(),
                newDescription);
    }

    @Override
    protected void removeExistingMelnevoMarkersFromDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                                 MergeRequestAnnotationInput input) throws ServiceCallException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());
        String currentDescription = gitLabMergeRequest.getDescription();

        // A description with only one marker, or none, is left as it is, and no update call is
        // made.
        if (currentDescription.contains(MARKER_START) && currentDescription.contains(MARKER_END)) {
            // The utility receives a callback that writes the trimmed description back to the
            // server.
            MergeRequestAnnotationUtils.cutMelnevoMarkersFromDescription(currentDescription, MARKER_START, MARKER_END,
                    newDescription -> client.updateMergeRequestDescription(repositoryName,
                            gitLabMergeRequest.getId(), newDescription));
        }
    }

    @Override
    protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                      MergeRequestAnnotationInput input) throws ServiceCallException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());
        // The badge is built from the analysis input and the link provider; the utility places it
        // between the markers in the current description, at the top or bottom per connector
        // setting, and writes it back through the callback.
        String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider, LOGGER);

        MergeRequestAnnotationUtils.updateDescription(
                gitLabMergeRequest.getDescription(),
                badgeAsMarkdown,
                MARKER_START,
                MARKER_END,
                isBadgeSetToTopPosition(schedulingParams.connector),
                description -> client.updateMergeRequestDescription(repositoryName,
                        gitLabMergeRequest.getId(), description));
    }

    @Override
    protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                     MergeRequestAnnotationInput input, List<IReviewComment> reviewComments)
            throws ServiceCallException {
        GitLabUtils.MergeRequestSpecificGitLabClient helperClient = new GitLabUtils.MergeRequestSpecificGitLabClient(
                client, getRepositoryName(schedulingParams.connector), input.mergeRequest.getId());
        // The source commit is passed down so the reason text for findings that vanished can be
        // built from it.
        updateDiscussions(reviewComments, helperClient, input.sourceCommit);
    }

    private void updateDiscussions(List<IReviewComment> reviewComments,
                                   GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
                                   CommitDescriptor sourceCommit) throws ServiceCallException {
        // Map from finding id to discussion that is used up below: each finding posted again
        // removes its entry, and whatever is left afterwards counts as gone and gets resolved.
        Map<String, GitLabDiscussion> existingDiscussionsByFindingId = new HashMap<>();
        List<GitLabDiscussion> existingDiscussions = helperClient.listOpenOrResolvedMergeRequestDiscussions();

        // fetch existing discussions. We identify them by reading the Melnevo finding id in the first note
        for (GitLabDiscussion discussion : filterNonMelnevoDiscussions(existingDiscussions)) {
            // Discussions whose first note has no id= token stay out of the map, so they are never
            // updated or resolved here. If two discussions carry the same id, the one listed later
            // replaces the earlier one.
            Matcher findingsMatcher = FINDINGS_ID_PATTERN.matcher(discussion.getFirstNoteBody());
            if (findingsMatcher.find()) {
                existingDiscussionsByFindingId.put(findingsMatcher.group(1), discussion);
            }
        }

        // Create new or update existing discussions
        for (GitLabNote note : buildNewComments(reviewComments, helperClient)) {
            updateOrCreateMergeRequestDiscussion(helperClient, existingDiscussionsByFindingId, note);
        }

        // resolve missing findings
        resolveMergeRequestDiscussions(helperClient, existingDiscussionsByFindingId, sourceCommit);
    }

    private void resolveMergeRequestDiscussions(GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
                                                Map<String, GitLabDiscussion> existingDiscussions,
                                                CommitDescriptor sourceCommit) {
        try {
            // Building the reason provider can throw StorageException. That exception, and any
            // thrown while resolving a single discussion, ends the whole pass and is only logged,
            // so the caller never sees it and the remaining discussions stay unresolved.
            ReviewCommentResolutionReasonProvider commentResolutionProvider = new ReviewCommentResolutionReasonProvider(
                    createReviewCommentResolutionReasonParameters(sourceCommit));
            for (String findingId : existingDiscussions.keySet()) {
                resolveMergeRequestDiscussion(helperClient, existingDiscussions, findingId, commentResolutionProvider);
            }
        } catch (StorageException e) {
            LOGGER.error("Resolving outdated merge request comments failed: " + e.getMessage(), e);
        }
    }

    private static void resolveMergeRequestDiscussion(GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
                                                      Map<String, GitLabDiscussion> existingDiscussions,
                                                      String findingId,
                                                      ReviewCommentResolutionReasonProvider commentResolutionProvider) throws StorageException {
        GitLabDiscussion discussion = existingDiscussions.get(findingId);
        // Discussions that are already resolved get no second resolution and no reply. The reply
        // is sent only after the resolve call succeeds; a ServiceCallException from either call is
        // logged as a warning, and the loop goes on with the next finding.
        if (!discussion.isResolved()) {
            try {
                helperClient.resolveMergeRequestDiscussion(discussion);
                // The reason text is looked up per finding id and posted as markdown.
                String message = commentResolutionProvider.getMarkdownText(findingId);
                helperClient.replyToMergeRequestDiscussion(discussion, message);
            } catch (ServiceCallException e) {
                LOGGER.warn(
                        "Resolving outdated merge request comment for finding " + findingId + " failed: " + e.getMessage(),
                        e);
            }
        }
    }

    private static void updateOrCreateMergeRequestDiscussion(GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
                                                             Map<String, GitLabDiscussion> existingDiscussionsByFindingId,
                                                             GitLabNote note) throws ServiceCallException {
        String newBody = note.getBody();
        Matcher findingsIdInNewBody = FINDINGS_ID_PATTERN.matcher(newBody);
        // Without an id the note cannot be matched to a discussion.
        if (!findingsIdInNewBody.find()) {
            // notes without a finding id are skipped
            return;
        }

        String findingsId = findingsIdInNewBody.group(1);
        GitLabDiscussion existingDiscussion = existingDiscussionsByFindingId.get(findingsId);

        // update existing discussions
        if (existingDiscussion != null) {
            // Bodies are compared after normalizeNote, so differences only in whitespace or in the
            // **[New]** tag cause no update call.
            if (!normalizeNote(newBody).equals(normalizeNote(existingDiscussion.getFirstNoteBody()))) {
                helperClient.updateMergeRequestDiscussion(existingDiscussion, newBody);
            }
        }

        // Removing the id marks the finding as still present, so the later resolve pass skips it.
        // The captured id holds no whitespace and no asterisks, so normalizing it leaves the key
        // as it was stored.
        if (existingDiscussionsByFindingId.remove(normalizeNote(findingsId)) != null) {
            // if the discussion is resolved, undo the resolution
            if (existingDiscussion != null && existingDiscussion.isResolved()) {
                // A finding that was resolved earlier and shows up again is reopened and gets a
                // reply; a failure here propagates to the caller, unlike a failure while creating.
                helperClient.unresolveMergeRequestDiscussion(existingDiscussion);
                helperClient.replyToMergeRequestDiscussion(existingDiscussion, "Finding was introduced again");
            }
            // finding already exists, posting not necessary
            return;
        }

        // create new discussions for any finding we haven't seen yet
        try {
            // Only findings without an existing discussion reach this call; a failure is logged
            // and does not stop the remaining notes.
            helperClient.createMergeRequestDiscussion(note);
        } catch (ServiceCallException | UnsupportedEncodingException e) {
            LOGGER.error("Posting merge request comment for note: " + note + " failed: " + e.getMessage(), e);
        }
    }

    private static String normalizeNote(String noteText) {
        // Example: "**[New]** Foo  bar\n" becomes "Foobar", so a note that lost its new tag or was
        // reflowed still counts as equal.
        noteText = noteText.replace("**[New]**", "");
        return ALL_WHITESPACE.matcher(noteText).replaceAll("");
    }

    private static List<GitLabNote> buildNewComments(List<IReviewComment> reviewComments,
                                                     GitLabUtils.MergeRequestSpecificGitLabClient helperClient)
            throws ServiceCallException {
        // Fetches the merge request with its changes, drops the comments that
        // filterCommentsNotInMergeRequest rejects for it, and turns the rest into notes.
        GitLabMergeRequest mergeRequest = helperClient.getMergeRequestWithChanges();
        List<IReviewComment> relevantComments = GitLabUtils.filterCommentsNotInMergeRequest(reviewComments, mergeRequest);
        return new GitLabNoteBuilder(mergeRequest).buildNotes(relevantComments);
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.GITLAB;
    }

    /**
     * Keeps only discussions whose first note is recognized as a Melnevo comment, so discussions
     * opened by users are never updated, resolved or deleted.
     */
    @VisibleForTesting
    public static List<GitLabDiscussion> filterNonMelnevoDiscussions(List<GitLabDiscussion> discussions) {
        return CollectionUtils.filter(discussions, discussion -> isMelnevoComment(discussion.getFirstNoteBody()));
    }
}
