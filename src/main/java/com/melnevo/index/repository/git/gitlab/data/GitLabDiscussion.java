package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

/**
 * Represents a discussion about a pull request iteration.
 */
public class GitLabDiscussion {

	/** The internal GitLab ID. */
	@JsonProperty("id")
	private String id;

	/**
	 * The different notes from developers in the discussion. There is at least one
	 * note always. Discussions with more than one note are nested logs, i.e. users
	 * respond to each others comments.
	 */
	@JsonProperty("notes")
	private List<GitLabNote> notes;

	/** Constructor for JsonCreator. */
	public GitLabDiscussion() {
	}

	/** Constructor for testability. */
	@VisibleForTesting
	public GitLabDiscussion(GitLabNote note) {
		// The list is immutable, so a discussion built this way cannot gain notes.
		this.notes = Collections.singletonList(note);
	}

	public String getId() {
		return id;
	}

	public List<GitLabNote> getNotes() {
		return notes;
	}

	/**
	 * Returns 0 if there are no notes. Otherwise the ID of the first note in the
	 * list.
	 */
	public int getFirstNoteId() {
		if (notes.size() == 0) {
			return 0;
		}
		return notes.get(0).getId();
	}

	/** Returns "" if there are no notes. Otherwise the body of the first note. */
	public String getFirstNoteBody() {
		if (notes.size() == 0) {
			return "";
		}
		return notes.get(0).getBody();
	}

	/**
	 * Returns {@link LocalDateTime#MIN} if there are no notes. Otherwise the
	 * last update time of the root note.
	 */
	public LocalDateTime getFirstNoteUpdatedAt() {
		// LocalDateTime.MIN sorts before every real timestamp, so an empty discussion always
		// appears oldest.
		if (notes.size() == 0) {
			return LocalDateTime.MIN;
		}
		return notes.get(0).getUpdatedAt();
	}

	@Override
	public String toString() {
		return "GitLabDiscussion{" + "id='" + id + '\'' + ", notes=" + notes + '}';
	}

	/**
	 * A discussion counts as resolved as soon as any one of its notes is resolved, not only the
	 * root note.
	 */
	public boolean isResolved() {
		for (GitLabNote note : notes) {
			if (note.isResolved()) {
				return true;
			}
		}
		return false;
	}
}
