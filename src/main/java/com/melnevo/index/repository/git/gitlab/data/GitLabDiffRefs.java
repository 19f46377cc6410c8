package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The three commits that span the diff of a merge request. Positions of inline discussions must name them.
 */
public class GitLabDiffRefs {

	/** The merge base of the source and target branch. */
	@JsonProperty("base_sha")
	private String baseSha;

	/** The commit of the target branch the diff starts from. */
	@JsonProperty("start_sha")
	private String startSha;

	/** The head commit of the source branch. */
	@JsonProperty("head_sha")
	private String headSha;

	/** Returns the merge base of the source and target branch. */
	public String getBaseSha() {
		// Null when the JSON has no base_sha, since Jackson leaves unmatched fields at their
		// default.
		return baseSha;
	}

	/** Returns the commit of the target branch the diff starts from. */
	public String getStartSha() {
		return startSha;
	}

	/** Returns the head commit of the source branch. */
	public String getHeadSha() {
		return headSha;
	}

	@Override
	public String toString() {
		// Null SHAs print as "null", as string concatenation does.
		return "GitLabDiffRefs{" + "baseSha='" + baseSha + '\'' + ", startSha='" + startSha + '\'' + ", headSha='"
				+ headSha + '\'' + '}';
	}
}
