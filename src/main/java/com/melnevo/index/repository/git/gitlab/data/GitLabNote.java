package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * A single comment in GitLab.
 */
public class GitLabNote {

	/** The internal GitLab ID. */
	@JsonProperty("id")
	private int id;

	/** The body of the note in markdown format. */
	@JsonProperty("body")
	private String body;

	/** The username of the comment's author. */
	private String username;

	/**
	 * The position within a file. Optional. This will be <code>null</code> if the
	 * note was not assigned an explicit position within a file.
	 */
	@JsonProperty("position")
	private GitLabPosition position;

	/** The date of the last update in ISO 8601 format. */
	@JsonProperty("updated_at")
	private String updatedAt;

	/** Whether the note was marked as resolved by developers. */
	@JsonProperty("resolved")
	private boolean resolved;

	/** Whether GitLab created the note itself (e.g. for a push), not a user. */
	@JsonProperty("system")
	private boolean system;

	/** Constructor for JsonCreator. */
	public GitLabNote() {
	}

	/** Constructor for testability. */
	public GitLabNote(String body, GitLabPosition position) {
		this.body = body;
		this.position = position;
	}

	/**
	 * Extracts the username from the nested "author" JSON object during
	 * deserialization.
	 */
	@JsonProperty("author")
	private void unpackNameFromNestedObject(Map<String, String> author) {
		// Stays null when the author object has no user name.
		username = author.get("username");
	}

	public int getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	public String getUsername() {
		return username;
	}

	public GitLabPosition getPosition() {
		return position;
	}

	/**
	 * Parsed on every call; throws if the stored text is missing or lacks a zone offset. The
	 * offset is dropped, so the result is GitLab's local clock time, not converted to UTC.
	 */
	public LocalDateTime getUpdatedAt() {
		return LocalDateTime.parse(updatedAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	public boolean isResolved() {
		return resolved;
	}

	/** Returns whether GitLab created the note itself, not a user. */
	public boolean isSystemNote() {
		return system;
	}

	@Override
	public String toString() {
		return "GitLabNote{" + "id=" + id + ", body='" + body + '\'' + ", position=" + position + '}';
	}
}
