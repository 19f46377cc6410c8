package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The REST model of the range a Gerrit comment is placed on, see "CommentRange" in the Gerrit REST API documentation.
 * Melnevo comments always cover a whole line.
 */
public class CommentRange {

	/** The first line (1-based). */
	@JsonProperty("start_line")
	private final int startLine;

	/** The first character in the first line (0-based). */
	@JsonProperty("start_character")
	private final int startCharacter = 0;

	/** The line after the range (the range ends before its first character). */
	@JsonProperty("end_line")
	private final int endLine;

	/** The character in the end line before which the range ends. */
	@JsonProperty("end_character")
	private final int endCharacter = 0;

	/** Creates the range of the whole line. */
	public CommentRange(int line) {
		// The line is taken as given, with no check that it is positive.
		this.startLine = line;
		this.endLine = line + 1;
	}
}
