package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

/**
 * DTO for a GitLab discussion thread.
 */
public class GitLabDiscussion {

	@JsonProperty("id")
	private String id;

	@JsonProperty("notes")
	private List<GitLabNote> notes;


	/** Constructor for Jackson. */
	public GitLabDiscussion() {
	}

	/** Test constructor */
	@VisibleForTesting
	public GitLabDiscussion(GitLabNote note) {
		// Leaves the ID null. getId and the update and resolve calls therefore get no real
		// discussion ID.
		this.notes = Collections.singletonList(note);
	}

	/** Returns the ID as a string */
	public String getId() {
		return id;
	}

	/** Returns the notes of this thread. */
	public List<GitLabNote> getNotes() {
		return notes;
	}

	/** Returns the ID of the first note in this thread */
	public int getFirstNoteId() {
		// An empty thread yields 0 instead of failing.
		if (notes.size() == 0) {
			return 0;
		}
		return getFirstNote().getId();
	}

	/** Returns the body of the first note in this thread */
	public String getFirstNoteBody() {
		if (notes.size() == 0) {
			// An empty thread yields an empty body, so pattern matching on it simply finds
			// nothing.
			return "";
		}
		return getFirstNote().getBody();
	}

	/** Returns the first note in this thread */
	public GitLabNote getFirstNote() {
		// Unlike the other accessors, this throws on an empty thread.
		return notes.get(0);
	}

	/** Returns the update time of the first note in this thread */
	public LocalDateTime getFirstNoteUpdatedAt() {
		if (notes.size() == 0) {
			// An empty thread counts as older than any real note.
			return LocalDateTime.MIN;
		}
		return getFirstNote().getUpdatedAt();
	}

	@Override
	public String toString() {
		return "GitLabDiscussion{id='" + id + "', notes=" + notes + "}";
	}

	/**
	 * Checks if this discussion is resolved.
	 */
	public boolean isResolved() {
		// A single resolved note marks the whole thread as resolved.
		for (GitLabNote note : notes) {
			if (note.isResolved()) {
				return true;
			}
		}
		return false;
	}
}
