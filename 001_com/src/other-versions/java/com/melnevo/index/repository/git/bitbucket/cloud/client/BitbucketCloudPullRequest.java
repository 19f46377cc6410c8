package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Jackson mappings for Bitbucket Cloud pull request JSON. Only the fields listed in
 * PullRequest.FIELDS are requested, so other properties are never filled.
 */
public class BitbucketCloudPullRequest {

	public static final String STATE_OPEN = "OPEN";

	public static class PullRequests {
		/**
		 * Derived from PullRequest.FIELDS. For example, "source.commit.hash" becomes
		 * "values.source.commit.hash". It must change whenever that list changes.
		 */
		static List<String> FIELDS = PullRequest.FIELDS.stream()
				.map(field -> "values." + field)
				.collect(Collectors.toList());
		@JsonProperty("values")
		private PullRequest[] values;
		/** The URL of the next response page, absent on the last page. */
		@JsonProperty("next")
		@Nullable
		private String next;

		public PullRequest[] getValues() {
			return values;
		}

		/** Returns the URL of the next response page, or null on the last page. */
		@Nullable
		public String getNextPageUrl() {
			return next;
		}

		/** Appends the pull requests of the next response page and takes over its link to the page after it. */
		public void addPage(PullRequests page) {
			values = Stream.concat(Arrays.stream(values), Arrays.stream(page.values)).toArray(PullRequest[]::new);
			next = page.next;
		}
	}

	public static class UpdatedPullRequestData {
		@JsonProperty("data")
		private UpdatedPullRequest data;

		public UpdatedPullRequest getData() {
			return data;
		}

		/**
		 * Throws NullPointerException if the payload has no "data" or "repository" object.
		 */
		public String getRepositoryFullName() {
			return data.repository.fullName;
		}

		public PullRequest getPullRequest() {
			return data.pullRequest;
		}
	}

	/**
	 * Bitbucket Data structure for updated pull requests.
	 * Only used for deserialization of updated pull request data.
	 * The updated pull request data (JSON) is sent from Bitbucket Cloud and has the following form (shortened here):
	 * <p>{
	 * 'data': {
	 * 'pullrequest': {PULL REQUEST INFO}
	 * 'repository': { 'full_name': {REPOSITORY FULL NAME} }
	 * }}</p>
	 */
	public static class UpdatedPullRequest {

		/**
		 * May be absent from the payload, so this value can be null.
		 */
		@JsonProperty("pullrequest")
		@Nullable
		private PullRequest pullRequest;

		@JsonProperty("repository")
		private Repository repository;

		public String getRepositoryFullName() {
			return repository.fullName;
		}

		@Nullable
		public PullRequest getPullRequest() {
			return pullRequest;
		}
	}

	public static class PullRequest {
		/**
		 * Selector paths sent to the API. Any getter that follows a path not listed here reads a
		 * null object and throws.
		 */
		static List<String> FIELDS = Arrays.asList("id", "title", "source.commit.hash",
				"source.branch.name", "source.repository.full_name",
				"destination.branch.name", "state");
		@JsonProperty("id")
		private long id;
		@JsonProperty("title")
		private String title;
		@JsonProperty("source")
		private Source source;
		@JsonProperty("destination")
		private Destination destination;
		@JsonProperty("state")
		private String state;

		public long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getState() {
			return state;
		}

		public String getDestinationBranchName() {
			// Dereferences nested objects without null checks. The branch must be present in the
			// response.
			return destination.branch.name;
		}

		public String getSourceCommitHash() {
			return source.commit.hash;
		}

		public String getSourceBranchName() {
			return source.branch.name;
		}

		public String getSourceRepoName() {
			return source.repository.fullName;
		}
	}

	private static class Destination {
		@JsonProperty("branch")
		private Branch branch;
	}

	private static class Branch {
		@JsonProperty("name")
		private String name;
	}

	private static class Source {
		@JsonProperty("branch")
		private Branch branch;
		@JsonProperty("commit")
		private Commit commit;
		@JsonProperty("repository")
		private Repository repository;
	}

	public static class Commit {
		@JsonProperty("hash")
		private String hash;

		public String getHash() {
			return hash;
		}
	}

	private static class Repository {
		@JsonProperty("full_name")
		private String fullName;
	}
}
