package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A position within a file.
 */
public class GitLabPosition {

	/** Diff refs. */
	@JsonProperty("base_sha")
	private String baseSha;

	/** Diff refs. */
	@JsonProperty("start_sha")
	private String startSha;

	/** Diff refs. */
	@JsonProperty("head_sha")
	private String headSha;

	/** The position type. Currently assumed to always be in text. */
	@JsonProperty("position_type")
	private String positionType = "text";

	/**
	 * Line number in the old revision, i.e. for deleted lines. Optional.
	 * This is only required when creating a comment. When listing merge request
	 * discussions, the response will only contain new line numbers.
	 */
	@JsonProperty("old_line")
	private Integer oldLine;

	/**
	 * Line number in the new revision, i.e. excluding deleted lines.
	 */
	@JsonProperty("new_line")
	private int newLine;

	/** Path in the new version. Optional. */
	@JsonProperty("new_path")
	private String newPath;

	/** Path in the old version. Optional. */
	@JsonProperty("old_path")
	private String oldPath;

	/** Constructor for JsonCreator. */
	public GitLabPosition() {
	}

	/**
	 * Copies all three SHAs from the diff refs, so they must be present; a null diff refs object
	 * cannot be used here.
	 */
	public GitLabPosition(GitLabDiffRefs diffRefs, Integer oldLine, int newLine, String oldPath, String newPath) {
		this.baseSha = diffRefs.getBaseSha();
		this.startSha = diffRefs.getStartSha();
		this.headSha = diffRefs.getHeadSha();
		this.newLine = newLine;
		this.newPath = newPath;
		this.oldPath = newPath;
		this.oldLine = oldLine;
		this.oldPath = oldPath;
	}

	@Override
	public String toString() {
		return "GitLabPosition{" + "baseSha='" + baseSha + '\'' + ", startSha='" + startSha + '\'' + ", headSha='"
				+ headSha + '\'' + ", positionType='" + positionType + '\'' + ", oldLine=" + oldLine + ", newLine="
				+ newLine + ", newPath='" + newPath + '\'' + ", oldPath='" + oldPath + '\'' + '}';
	}
}
