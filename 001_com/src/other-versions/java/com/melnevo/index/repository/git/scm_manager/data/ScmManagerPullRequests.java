package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Scm-Manager data object holding information about the pull requests at a
 * repository.
 */
public class ScmManagerPullRequests {

	/** ScmManager data object holding the pull requests. */
	public static class PullRequests {
		@JsonProperty("_embedded")
		private EmbeddedPullRequests embeddedPullRequests;

		public List<PullRequest> getPullRequests() {
			// Throws a NullPointerException when _embedded or its pullRequests array is missing
			// from the response.
			return Arrays.asList(embeddedPullRequests.pullRequests);
		}
	}

	private static class EmbeddedPullRequests {
		@JsonProperty("pullRequests")
		private PullRequest[] pullRequests;
	}

	/** ScmManager data object holding information about a single pull request. */
	public static class PullRequest {
		@JsonProperty("id")
		private String id;

		@JsonProperty("title")
		private String title;

		/**
		 * "source" and "target" hold branch names as returned by the server.
		 */
		@JsonProperty("source")
		private String sourceBranch;

		@JsonProperty("target")
		private String targetBranch;

		@JsonProperty("status")
		private String status;

		@JsonProperty("description")
		private String description;

		public String getTitle() {
			return title;
		}

		public String getId() {
			return id;
		}

		public String getSourceBranch() {
			return sourceBranch;
		}

		public String getTargetBranch() {
			return targetBranch;
		}

		public String getStatus() {
			return status;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * The only mutable field, so callers can change the description after parsing.
		 */
		public void setDescription(String description) {
			this.description = description;
		}
	}
}
