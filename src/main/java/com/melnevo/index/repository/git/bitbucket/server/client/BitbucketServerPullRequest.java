package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;

import org.solmerio.lib.commons.string.StringUtils;

/** Information about a pull requests retrieved by querying the Bitbucket Server REST-API */
public class BitbucketServerPullRequest {

	/**
	 * Container for multiple pull requests as returned by the REST API
	 */
	public static class PullRequests extends BitbucketServerPagination<PullRequest> {
	}

	/**
	 * Fields are filled by JSON deserialization; the branch getters fail if toRef or fromRef is
	 * missing in the response.
	 */
	public static class PullRequest {

		/**
		 * The id of the merge request
		 */
		@JsonProperty("id")
		private long id;

		/**
		 * Version of this PR, required for all update operations
		 */
		@JsonProperty("version")
		private int version;

		/**
		 * Kept as the raw state string returned by the server.
		 */
		@JsonProperty("state")
		private String state;

		@JsonProperty("title")
		private String title;

		@JsonProperty("description")
		private String description;

		@JsonProperty("toRef")
		private Branch toRef;

		@JsonProperty("fromRef")
		private Branch fromRef;

		@JsonProperty("reviewers")
		private Reviewer[] reviewers;

		/**
		 * Returns the most recent commit in the source branch
		 */
		public String getLatestSourceCommit() {
			// Hash of the source branch head at the time the pull request was fetched.
			return fromRef.latestCommit;
		}

		/**
		 * Returns the name of the source branch in the source repository
		 */
		public String getSourceBranchName() {
			// displayId is the short branch name, without the "refs/heads/" prefix that the ref id
			// carries.
			return fromRef.displayId;
		}

		/**
		 * Returns the name of the target branch in the target repository
		 */
		public String getTargetBranchName() {
			return toRef.displayId;
		}

		/**
		 * Returns the project key of the target repository
		 */
		public String getTargetProjectKey() {
			return toRef.repository.getProjectKey();
		}

		/**
		 * Returns the project key of the source repository
		 */
		public String getSourceProjectKey() {
			return fromRef.repository.getProjectKey();
		}

		/**
		 * Returns the slug of the target repository
		 */
		public String getTargetRepoSlug() {
			return toRef.repository.getSlug();
		}

		/**
		 * Returns the slug of the source repository
		 */
		public String getSourceRepoSlug() {
			return fromRef.repository.getSlug();
		}

		/**
		 * Returns the id of the pull request.
		 */
		public long getId() {
			return id;
		}

		/**
		 * Returns the version of the pull request.
		 */
		public int getVersion() {
			return version;
		}

		/**
		 * Returns the title of the pull request.
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Returns the description of the pull request while returning an empty string if no description has been set.
		 */
		public String getDescription() {
			return StringUtils.emptyIfNull(description);
		}

		/**
		 * Returns the state of the pull request.
		 */
		public String getState() {
			return state;
		}

		/**
		 * Returns whom has been set as reviewer.
		 */
		public Reviewer[] getReviewers() {
			return reviewers;
		}
	}

	/**
	 * Either side of a pull request; the repository may differ between source and target for
	 * forks.
	 */
	private static class Branch {

		@JsonProperty("repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;

		@JsonProperty("displayId")
		private String displayId;

		@JsonProperty("latestCommit")
		private String latestCommit;
	}

	/**
	 * Only the user name is mapped, so sending reviewers back keeps just the user field of each
	 * entry.
	 */
	public static class Reviewer {

		@JsonProperty("user")
		private User user;
	}

	private static class User {

		@JsonProperty("name")
		private String name;
	}

	/**
	 * Request body for updating a pull request; version must be the current one or the update is
	 * rejected.
	 */
	public static class BitbucketPullRequestDescription {

		@JsonProperty("id")
		private long id;

		@JsonProperty("version")
		private int version;

		@JsonProperty("description")
		private String description;

		@JsonProperty("reviewers")
		private Reviewer[] reviewers;

		public BitbucketPullRequestDescription(long id, int version, String description, Reviewer[] reviewers) {
			this.id = id;
			this.version = version;
			this.description = description;
			this.reviewers = reviewers;
		}
	}
}
