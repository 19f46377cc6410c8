package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

public class BitbucketServerPullRequest {

	/**
	 * One page of pull requests; nextPageStart is only meaningful while isLastPage is false.
	 */
	public static class PullRequests implements BitbucketServerPagination<PullRequest> {

		@JsonProperty(value = "nextPageStart")
		private long nextPageStart;

		@JsonProperty(value = "isLastPage")
		private boolean isLastPage;

		@JsonProperty(value = "values")
		private PullRequest[] values;

		@Override
		public List<PullRequest> getValues() {
			// Throws NullPointerException if the response had no "values" field.
			return Arrays.asList(values);
		}

		@Override
		public void setValues(List<PullRequest> pullRequests) {
			this.values = pullRequests.toArray(new PullRequest[0]);
		}

		@Override
		public boolean hasNextPage() {
			return !this.isLastPage;
		}

		@Override
		public long getNextPageStart() {
			return this.nextPageStart;
		}
	}

	/**
	 * Pull request as returned by the server; version is required for later updates of the same
	 * pull request.
	 */
	public static class PullRequest {

		@JsonProperty(value = "id")
		private long id;

		@JsonProperty(value = "version")
		private int version;

		@JsonProperty(value = "state")
		private String state;

		@JsonProperty(value = "title")
		private String title;

		@JsonProperty(value = "description")
		private String description;

		@JsonProperty(value = "toRef")
		private Branch toRef;

		@JsonProperty(value = "fromRef")
		private Branch fromRef;

		@JsonProperty(value = "reviewers")
		private Reviewer[] reviewers;

		/** Returns the latest commit in the source branch of the pull request */
		public String getLatestSourceCommit() {
			// These accessors assume fromRef and toRef, and their repositories, were present in
			// the response; otherwise they throw NullPointerException.
			return this.fromRef.latestCommit;
		}

		/** Returns the name of the source branch */
		public String getSourceBranchName() {
			return fromRef.displayId;
		}

		/** Returns the name of the target branch */
		public String getTargetBranchName() {
			return toRef.displayId;
		}

		/** Gets the project key of the target branch */
		public String getTargetProjectKey() {
			return this.toRef.repository.getProjectKey();
		}

		/** Gets the project key of the source branch */
		public String getSourceProjectKey() {
			return this.fromRef.repository.getProjectKey();
		}

		/** Gets the name of the Bitbucket Server repository for the target branch */
		public String getTargetRepoSlug() {
			return this.toRef.repository.getSlug();
		}

		/** Gets the name of the Bitbucket Server repository for the source branch */
		public String getSourceRepoSlug() {
			return this.fromRef.repository.getSlug();
		}

		/** Gets the Bitbucket Server pull request id */
		public long getId() {
			return this.id;
		}

		/** Gets the version of the pull request */
		public int getVersion() {
			return this.version;
		}

		/** Returns the title of the pull request */
		public String getTitle() {
			return this.title;
		}

		/** Returns the description of this pull request */
		public String getDescription() {
			// Never returns null, since the server may omit an empty description.
			return StringUtils.emptyIfNull(description);
		}

		/** Returns the status of the pull request */
		public String getState() {
			return this.state;
		}

		public Reviewer[] getReviewers() {
			return this.reviewers;
		}
	}

	private static class Branch {

		@JsonProperty(value = "repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;

		@JsonProperty(value = "displayId")
		private String displayId;

		@JsonProperty(value = "latestCommit")
		private String latestCommit;
	}

	public static class Reviewer {
		@JsonProperty(value = "user")
		private User user;
	}

	private static class User {
		@JsonProperty(value = "name")
		private String name;
	}

	/**
	 * Body for updating a pull request; id, version and reviewers are sent with the new
	 * description.
	 */
	public static class BitbucketPullRequestDescription {

		@JsonProperty(value = "id")
		private long id;

		@JsonProperty(value = "version")
		private int version;

		@JsonProperty(value = "description")
		private String description;

		@JsonProperty(value = "reviewers")
		private Reviewer[] reviewers;

		public BitbucketPullRequestDescription(long id, int version, String description, Reviewer[] reviewers) {
			this.id = id;
			this.version = version;
			this.description = description;
			this.reviewers = reviewers;
		}
	}

}
