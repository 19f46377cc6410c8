// Stand-in for the host engine's com.melnevo.core.tfs.IPullRequestRestClient (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** REST client of the Git pull requests of an Azure DevOps project (created by {@link TfsHttpConnection}). */
public interface IPullRequestRestClient {

	/** Lists the active pull requests of the repository. */
	@GET("_apis/git/repositories/{repository}/pullrequests?api-version=6.0")
	Call<TfsValueList<PullRequest>> getPullRequests(@Path("repository") String repositoryName);

	/** Returns the pull request of the id. */
	@GET("_apis/git/pullrequests/{id}?api-version=6.0")
	Call<PullRequest> getPullRequest(@Path("id") long pullRequestId);

	/** Lists the iterations (pushes) of the pull request. */
	@GET("_apis/git/repositories/{repository}/pullRequests/{id}/iterations?api-version=6.0")
	Call<TfsValueList<Object>> getPullRequestIterations(@Path("repository") String repositoryName,
			@Path("id") long pullRequestId);

	/** Returns the changes of the pull request up to the iteration (against its target). */
	@GET("_apis/git/repositories/{repository}/pullRequests/{id}/iterations/{iteration}/changes?api-version=6.0")
	Call<IterationChanges> getPullRequestIterationChanges(@Path("repository") String repositoryName,
			@Path("id") long pullRequestId, @Path("iteration") int iteration);

	/** Adds the status to the pull request. */
	@POST("_apis/git/repositories/{repository}/pullRequests/{id}/statuses?api-version=6.0-preview.1")
	Call<PullRequestStatus> createPullRequestStatus(@Path("repository") String repositoryName,
			@Path("id") int pullRequestId, @Body PullRequestStatus status);

	/** Sets the description of the pull request. */
	@PATCH("_apis/git/repositories/{repository}/pullrequests/{id}?api-version=6.0")
	Call<PullRequest> updatePullRequest(@Path("repository") String repositoryName, @Path("id") int pullRequestId,
			@Body PullRequestDescription description);

	/** Lists the comment threads of the pull request. */
	@GET("_apis/git/repositories/{repository}/pullRequests/{id}/threads?api-version=6.0")
	Call<TfsValueList<PullRequestThread>> getPullRequestThreads(@Path("repository") String repositoryName,
			@Path("id") int pullRequestId);

	/** Deletes the comment of the thread. */
	@DELETE("_apis/git/repositories/{repository}/pullRequests/{id}/threads/{thread}/comments/{comment}?api-version=6.0")
	Call<Void> deletePullRequestComment(@Path("repository") String repositoryName, @Path("id") int pullRequestId,
			@Path("thread") int threadId, @Path("comment") int commentId);

	/** Creates the comment thread in the pull request. */
	@POST("_apis/git/repositories/{repository}/pullRequests/{id}/threads?api-version=6.0")
	Call<PullRequestThread> createPullRequestThread(@Path("repository") String repositoryName,
			@Path("id") int pullRequestId, @Body PullRequestThread thread);

	/** A pull request. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class PullRequest {

		/** The id. */
		@JsonProperty("pullRequestId")
		private int id;

		/** The status: "active", "completed" or "abandoned". */
		@JsonProperty("status")
		private String status;

		/** The title. */
		@JsonProperty("title")
		private String title;

		/** The description (Markdown). */
		@JsonProperty("description")
		private String description;

		/** The ref of the source branch, e.g. refs/heads/feature. */
		@JsonProperty("sourceRefName")
		private String sourceBranch;

		/** The ref of the target branch. */
		@JsonProperty("targetRefName")
		private String targetBranch;

		/** The head of the source branch at the last merge. */
		@JsonProperty("lastMergeSourceCommit")
		private Commit lastMergeSourceCommit;

		/** Returns the id. */
		public int getId() {
			return id;
		}

		/** Returns whether the pull request is open. */
		public boolean isActive() {
			return "active".equals(status);
		}

		/** Returns whether the pull request was merged. */
		public boolean isCompleted() {
			return "completed".equals(status);
		}

		/** Returns the title. */
		public String getTitle() {
			return title;
		}

		/** Returns the description ({@code ""} if there is none). */
		public String getDescription() {
			if (description == null) {
				return "";
			}
			return description;
		}

		/** Returns the ref of the source branch. */
		public String getSourceBranch() {
			return sourceBranch;
		}

		/** Returns the ref of the target branch. */
		public String getTargetBranch() {
			return targetBranch;
		}

		/** Returns the head of the source branch at the last merge, or {@code null}. */
		public String getLastMergeSourceCommitId() {
			if (lastMergeSourceCommit == null) {
				return null;
			}
			return lastMergeSourceCommit.commitId;
		}
	}

	/** A commit reference. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Commit {

		/** The commit hash. */
		@JsonProperty("commitId")
		private String commitId;
	}

	/** The changes of a pull request iteration. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class IterationChanges {

		/** The changed files. */
		@JsonProperty("changeEntries")
		private List<ChangeEntry> changeEntries = new ArrayList<>();

		/** Returns the changed files. */
		public List<ChangeEntry> getChangeEntries() {
			return changeEntries;
		}
	}

	/** A changed file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class ChangeEntry {

		/** The kind of change, e.g. "edit", "add", "delete". */
		@JsonProperty("changeType")
		private String changeType;

		/** The file. */
		@JsonProperty("item")
		private ChangeItem changeItem;

		/** Returns the kind of change. */
		public String getChangeType() {
			return changeType;
		}

		/** Returns the file. */
		public ChangeItem getChangeItem() {
			return changeItem;
		}
	}

	/** A file of a change. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class ChangeItem {

		/** The path in the repository as Azure DevOps gives it, starting with '/'. */
		@JsonProperty("path")
		private String path;

		/** Returns the path in the repository, relative to its root (without the leading '/'). */
		public String getPath() {
			return StringUtils.stripPrefix(path, "/");
		}
	}

	/** A status of a pull request (e.g. of a build or analysis). */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class PullRequestStatus {

		/** The state, e.g. "succeeded" or "failed". */
		@JsonProperty("state")
		private String state;

		/** The text shown. */
		@JsonProperty("description")
		private String description;

		/** Who sets the status. */
		@JsonProperty("context")
		private StatusContext context;

		/** The link of the status. */
		@JsonProperty("targetUrl")
		private String targetUrl;

		/** For JSON. */
		private PullRequestStatus() {
		}

		/** Constructor. */
		public PullRequestStatus(String state, String description, StatusContext context, String targetUrl) {
			this.state = state;
			this.description = description;
			this.context = context;
			this.targetUrl = targetUrl;
		}
	}

	/** Who sets a status: its name and genre. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class StatusContext {

		/** The name. */
		@JsonProperty("name")
		private String name;

		/** The genre. */
		@JsonProperty("genre")
		private String genre;

		/** For JSON. */
		private StatusContext() {
		}

		/** Constructor. */
		public StatusContext(String name, String genre) {
			this.name = name;
			this.genre = genre;
		}
	}

	/** The new description of a pull request. */
	class PullRequestDescription {

		/** The description. */
		@JsonProperty("description")
		public final String description;

		/** Constructor. */
		public PullRequestDescription(String description) {
			this.description = description;
		}
	}

	/** A comment thread of a pull request, possibly placed on a line of a file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class PullRequestThread {

		/** The id (set by the server). */
		@JsonProperty("id")
		private int id;

		/** Whether the thread was deleted. */
		@JsonProperty("isDeleted")
		private boolean deleted;

		/** The status, e.g. "active". */
		@JsonProperty("status")
		private String status;

		/** Where the thread is placed, or {@code null} for a thread on the whole pull request. */
		@JsonProperty("threadContext")
		private ThreadContext threadContext;

		/** The comments. */
		@JsonProperty("comments")
		private List<ThreadComment> comments = new ArrayList<>();

		/** For JSON. */
		private PullRequestThread() {
		}

		/** Creates an active thread with one comment on the line of the file. */
		public PullRequestThread(String path, String text, int line) {
			this.status = "active";
			this.threadContext = new ThreadContext(StringUtils.ensureStartsWith(path, "/"), line);
			this.comments.add(new ThreadComment(text));
		}

		/** Returns the id. */
		public int getId() {
			return id;
		}

		/** Returns whether the thread was deleted. */
		public boolean isDeleted() {
			return deleted;
		}

		/** Returns where the thread is placed, or {@code null}. */
		public ThreadContext getThreadContext() {
			return threadContext;
		}

		/** Returns the comments. */
		public List<ThreadComment> getComments() {
			return comments;
		}
	}

	/** Where a thread is placed: a file and a line in its new version. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class ThreadContext {

		/** The path of the file. */
		@JsonProperty("filePath")
		private String filePath;

		/** The start of the range in the new version of the file. */
		@JsonProperty("rightFileStart")
		private FilePosition rightFileStart;

		/** The end of the range in the new version of the file. */
		@JsonProperty("rightFileEnd")
		private FilePosition rightFileEnd;

		/** For JSON. */
		private ThreadContext() {
		}

		private ThreadContext(String filePath, int line) {
			this.filePath = filePath;
			this.rightFileStart = new FilePosition(line, 1);
			this.rightFileEnd = new FilePosition(line, 1);
		}
	}

	/** A position in a file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class FilePosition {

		/** The line (1-based). */
		@JsonProperty("line")
		private int line;

		/** The column (1-based). */
		@JsonProperty("offset")
		private int offset;

		/** For JSON. */
		private FilePosition() {
		}

		private FilePosition(int line, int offset) {
			this.line = line;
			this.offset = offset;
		}
	}

	/** A comment of a thread. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class ThreadComment {

		/** The id within the thread (set by the server). */
		@JsonProperty("id")
		private int id;

		/** The id of the comment this one answers, 0 for none. */
		@JsonProperty("parentCommentId")
		private int parentCommentId;

		/** The text (Markdown). */
		@JsonProperty("content")
		private String content;

		/** The type of comment: 1 is a text comment. */
		@JsonProperty("commentType")
		private int commentType = 1;

		/** For JSON. */
		private ThreadComment() {
		}

		private ThreadComment(String content) {
			this.content = content;
		}

		/** Returns the id within the thread. */
		public int getId() {
			return id;
		}

		/** Returns the id of the comment this one answers, 0 for none. */
		public int getParentCommentId() {
			return parentCommentId;
		}

		/** Returns the text. */
		public String getContent() {
			return content;
		}
	}
}
