package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabChange;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the GitLab notes for the inline discussions of a merge request: one note per review comment, placed at the
 * comment's start line in the new version of its file.
 */
public class GitLabNoteBuilder {

	/** The merge request, fetched with its changes and diff refs. */
	private final GitLabMergeRequest mergeRequest;

	/** The changes of the merge request by their new path. */
	private final Map<String, GitLabChange> changesByNewPath = new HashMap<>();

	/** Constructor. */
	public GitLabNoteBuilder(GitLabMergeRequest mergeRequest) {
		this.mergeRequest = mergeRequest;
		// Without changes the map stays empty, and every note is built with a null position.
		if (mergeRequest.getChanges() != null) {
			for (GitLabChange change : mergeRequest.getChanges()) {
				// If two changes share a new path, only the last one stays in the map.
				changesByNewPath.put(change.getNewPath(), change);
			}
		}
	}

	/**
	 * Builds one note per review comment. Each note carries the comment's markdown text, which holds the finding's
	 * ID, so that later runs can match the discussion to the finding.
	 */
	public List<GitLabNote> buildNotes(List<IReviewComment> reviewComments) {
		List<GitLabNote> notes = new ArrayList<>();
		for (IReviewComment reviewComment : reviewComments) {
			String body = MergeRequestAnnotationTriggerBase
					.createInlineCommentMarkdownContent(Collections.singletonList(reviewComment));
			// Comments are matched on their uniform path against the new path of a change; a file
			// outside the diff gives null here.
			GitLabChange change = changesByNewPath.get(reviewComment.getLocation().getUniformPath());
			// Each review comment gets its own note, even when several comments fall on the same
			// line.
			notes.add(new GitLabNote(body, createPosition(change, reviewComment.getStartLine())));
		}
		return notes;
	}

	/**
	 * Creates the position of a note on the given line of the new version of the changed file. Without a diff for
	 * the file (or without the merge request's diff refs) GitLab can't place the note on a line, so the note stays
	 * a general discussion ({@code null} position).
	 */
	private GitLabPosition createPosition(GitLabChange change, int newLine) {
		if (change == null || change.isDiffEmpty() || mergeRequest.getDiffRefs() == null) {
			return null;
		}
		// Both old and new path are passed because they differ for a renamed file.
		return new GitLabPosition(mergeRequest.getDiffRefs(), change.getOldLine(newLine), newLine,
				change.getOldPath(), change.getNewPath());
	}
}
