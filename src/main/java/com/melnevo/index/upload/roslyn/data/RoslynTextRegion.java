package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of a file: start and end line and column (1-based). */
public class RoslynTextRegion {

	/**
	 * An absent property leaves its int field at 0, which lies outside the 1-based range.
	 */
	@JsonProperty("startLine")
	private int startLine;

	@JsonProperty("startColumn")
	private int startColumn;

	@JsonProperty("endLine")
	private int endLine;

	@JsonProperty("endColumn")
	private int endColumn;

	/** Returns the start line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the start column. */
	public int getStartColumn() {
		return startColumn;
	}

	/** Returns the end line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the end column. */
	public int getEndColumn() {
		return endColumn;
	}

	@Override
	public String toString() {
		return startLine + ":" + startColumn + "-" + endLine + ":" + endColumn;
	}
}
