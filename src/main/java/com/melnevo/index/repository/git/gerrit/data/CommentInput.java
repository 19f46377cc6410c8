package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.comments.IReviewComment;

/**
 * The REST model of a line comment sent with a review, see "CommentInput" in the Gerrit REST API documentation. The
 * file is the key under which the comment is sent.
 */
public class CommentInput {

	/** The file the comment belongs to (not sent: it is the key of the comment map). */
	@JsonIgnore
	private final String path;

	/** The text of the comment. */
	@JsonProperty("message")
	private final String message;

	/** The range the comment is placed on. */
	@JsonProperty("range")
	private final CommentRange range;

	/** Whether the comment asks for an answer (an open finding) rather than just informs. */
	@JsonProperty("unresolved")
	private final boolean unresolved;

	/**
	 * Called directly with any values; only the other constructor fixes unresolved to true. path
	 * stays on the object so the caller can group comments by file.
	 */
	public CommentInput(String path, String message, CommentRange range, boolean unresolved) {
		this.path = path;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/** Creates the unresolved comment of a finding's review comment, placed on its start line. */
	public CommentInput(IReviewComment reviewComment) {
		// Only the start line is used, so a finding over several lines is marked on its first line
		// alone.
		this(reviewComment.getLocation().getUniformPath(), reviewComment.getText(),
				new CommentRange(reviewComment.getStartLine()), true);
	}

	/** Returns the file the comment belongs to. */
	public String getPath() {
		return path;
	}
}
