package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a GitLab Merge Request, i.e. another branch to merge into the
 * target branch.
 */
public class GitLabMergeRequest {

	/**
	 * The iid, i.e. the iteration within the project that corresponds to the sub urls of merge request urls of GitLab.
	 */
	@JsonProperty("iid")
	private int iid;

	/** The title. */
	@JsonProperty("title")
	private String title;

	/** The state. */
	@JsonProperty("state")
	private String state;

	/** The description. */
	@JsonProperty("description")
	private String description;

	/** The project ID of the source project. */
	@JsonProperty("source_project_id")
	private int sourceProjectId;

	/** The project ID of the target project. */
	@JsonProperty("target_project_id")
	private int targetProjectId;

	/** The source branch name. */
	@JsonProperty("source_branch")
	private String sourceBranch;

	/** The target branch name. */
	@JsonProperty("target_branch")
	private String targetBranch;

	/** The merge request's commit. */
	@JsonProperty("sha")
	private String sha;

	/**
	 * The merge request's diff information. This is not present on pull requests
	 * sent by the webhook but we model these from the same class for simplicity.
	 */
	@JsonProperty("diff_refs")
	private GitLabDiffRefs diffRefs;

	/**
	 * A list of data that changed between pull request iterations. Needed for
	 * positions correction from forced pushes.
	 */
	@JsonProperty("changes")
	private List<GitLabChange> changes;

	/**
	 * Collects new paths only, so a renamed file is listed under its new name; duplicates collapse
	 * into one entry.
	 */
	public Set<String> getPaths() {
		// Changes are missing from webhook payloads, so null is treated like an empty list.
		if (changes == null || changes.isEmpty()) {
			return Collections.emptySet();
		}
		return changes.stream().map(GitLabChange::getNewPath).collect(Collectors.toSet());
	}

	/**
	 * Returns the project-scoped iid, not GitLab's global merge request ID; this is the number
	 * seen in merge request URLs.
	 */
	public int getId() {
		return iid;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getState() {
		return state;
	}

	/**
	 * The commit a merge request points to; callers comparing revisions should use this rather
	 * than the diff refs, which may be absent.
	 */
	public String getSha() {
		return sha;
	}

	public String getSourceBranch() {
		return sourceBranch;
	}

	public String getTargetBranch() {
		return targetBranch;
	}

	public int getSourceProjectId() {
		return sourceProjectId;
	}

	public int getTargetProjectId() {
		return targetProjectId;
	}

	/**
	 * Null for merge requests received through the webhook, since that payload has no diff refs.
	 */
	public GitLabDiffRefs getDiffRefs() {
		return diffRefs;
	}

	/**
	 * Null for merge requests received through the webhook; prefer getPaths when only paths are
	 * needed.
	 */
	public List<GitLabChange> getChanges() {
		return changes;
	}

	@Override
	public String toString() {
		return "GitLabMergeRequest{" + "iid=" + iid + ", title='" + title + ", state='" + state + '\''
				+ ", description='" + description + '\'' + ", sourceProjectId=" + sourceProjectId
				+ ", targetProjectId=" + targetProjectId + ", targetBranch='" + targetBranch + '\'' + ", sha='" + sha
				+ '\'' + ", diffRefs=" + diffRefs + ", changes=" + changes + '}';
	}
}
