package com.melnevo.index.repository.git.bitbucket;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The REST model of a build status of a commit in Bitbucket (Cloud and Server share it): whether the commit passed,
 * who reports it and a link to the details.
 */
public class CommitStatus {

	/** The state of a passed commit. */
	public static final String STATE_SUCCESSFUL = "SUCCESSFUL";

	/** The state of a failed commit. */
	public static final String STATE_FAILED = "FAILED";

	/** The state: {@link #STATE_SUCCESSFUL} or {@link #STATE_FAILED}. */
	@JsonProperty("state")
	private final String state;

	/** Identifies the reporter of the status, so a new status replaces the previous one of the same key. */
	@JsonProperty("key")
	private final String key;

	/** The name shown for the status. */
	@JsonProperty("name")
	private final String name;

	/** The link to the details. */
	@JsonProperty("url")
	private final String url;

	/** The text shown for the status. */
	@JsonProperty("description")
	private final String description;

	/**
	 * Values are stored as given, and state is not checked against the two constants. Only name
	 * and description have getters; the other fields are read through Jackson.
	 */
	public CommitStatus(String state, String key, String name, String url, String description) {
		this.state = state;
		this.key = key;
		this.name = name;
		this.url = url;
		this.description = description;
	}

	/** Returns the name shown for the status. */
	public String getName() {
		return name;
	}

	/** Returns the text shown for the status. */
	public String getDescription() {
		return description;
	}
}
