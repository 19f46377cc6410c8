package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents an event hook configured in GitLab.
 */
public class GitLabHook {

	/** The internal GitLab ID. */
	@JsonProperty("id")
	private int id;

	/** The target URL of the hook. */
	@JsonProperty("url")
	private String url;

	/** Whether the hook signals push events (new changes). */
	@JsonProperty("push_events")
	private boolean pushEvents;

	/** Whether the hook signals merge request events. */
	@JsonProperty("merge_requests_events")
	private boolean mergeRequestEvents;

	/** Whether the hook is supposed to use SSL verification or not. */
	@JsonProperty("enable_ssl_verification")
	private boolean enableSslVerification;

	/** Constructor for Testability. */
	public GitLabHook() {
	}

	/** Constructor for URL-based matching. */
	@JsonCreator
	public GitLabHook(@JsonProperty("url") String url, @JsonProperty("push_events") boolean pushEvents,
			@JsonProperty("merge_requests_events") boolean mergeRequestEvents,
			@JsonProperty("enable_ssl_verification") boolean enableSslVerification) {
		this.url = url;
		this.pushEvents = pushEvents;
		this.mergeRequestEvents = mergeRequestEvents;
		this.enableSslVerification = enableSslVerification;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public boolean signalsMergeRequestEvents() {
		return mergeRequestEvents;
	}

	public boolean signalsPushEvents() {
		return pushEvents;
	}

	@Override
	public String toString() {
		// The ID is left out, so two hooks with equal settings print the same.
		return "GitLabHook{" + "url='" + url + '\'' + ", pushEvents=" + pushEvents + ", mergeRequestEvents="
				+ mergeRequestEvents + ", enableSslVerification=" + enableSslVerification + '}';
	}
}
