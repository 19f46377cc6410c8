/*
 * Maps the JSON of Bitbucket Cloud pull request replies with Jackson, each class holding only the
 * properties that are read. PullRequest.FIELDS lists the paths of those properties and
 * PullRequests.FIELDS prefixes them for paged lists, so the client can ask the API for exactly the
 * mapped values. The nested private classes mirror the source, destination, branch and repository
 * objects.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;

public class BitbucketCloudPullRequest {

	public static final String STATE_OPEN = "OPEN";

	public static class PullRequests {

		/**
		 * Derived from PullRequest.FIELDS: "id" becomes "values.id" and "source.branch.name"
		 * becomes "values.source.branch.name", matching a paged reply whose items sit under
		 * "values".
		 */
		static List<String> FIELDS = PullRequest.FIELDS.stream().map(field -> "values." + field)
				.collect(Collectors.toList());

		@JsonProperty("values")
		private PullRequest[] values;

		/** The URL of the next response page, absent on the last page. */
		@JsonProperty("next")
		private @Nullable String next;

		public PullRequest[] getValues() {
			return values;
		}

		/** Returns the URL of the next response page, or null on the last page. */
		public @Nullable String getNextPageUrl() {
			return next;
		}

		/** Appends the pull requests of the next response page and takes over its link to the page after it. */
		public void addPage(PullRequests page) {
			// Both pages need a non-null values array, since Arrays.stream throws on null; copying
			// the page's next link lets the caller's loop stop after the last page.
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
		 * Returns the full name of the repository of which the pull request was
		 * updated.
		 */
		public String getRepositoryFullName() {
			// Throws NullPointerException when data or its repository is absent; only the pull
			// request is marked as possibly null.
			return data.repository.fullName;
		}

		public PullRequest getPullRequest() {
			return data.pullRequest;
		}

	}

	public static class UpdatedPullRequest {

		@JsonProperty("pullrequest")
		private @Nullable PullRequest pullRequest;

		@JsonProperty("repository")
		private Repository repository;

		public String getRepositoryFullName() {
			return repository.fullName;
		}

		public @Nullable PullRequest getPullRequest() {
			return pullRequest;
		}

	}

	public static class PullRequest {

		static List<String> FIELDS = Arrays.asList("id", "title", "source.commit.hash", "source.branch.name", "source.repository.full_name", "destination.branch.name", "state");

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
