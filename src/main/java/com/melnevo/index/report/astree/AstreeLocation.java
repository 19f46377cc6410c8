package com.melnevo.index.report.astree;

import java.util.Optional;

/** A location in an Astree report: a file (by its id) and optionally the lines. */
public class AstreeLocation {

	/** The id of the location in the report. */
	private final String id;

	/** The id of the file of the location. */
	private final String fileId;

	/** The start line, if given. */
	private final Optional<Integer> startLine;

	/** The end line, if given. */
	private final Optional<Integer> endLine;

	/** Constructor. */
	public AstreeLocation(String id, String fileId, Optional<Integer> startLine, Optional<Integer> endLine) {
		// The line values are stored as given. An empty Optional means the report gave no such
		// line. A null Optional is not rejected here.
		this.id = id;
		this.fileId = fileId;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Returns the id of the location in the report. */
	public String getId() {
		return id;
	}

	/** Returns the id of the file of the location. */
	public String getFileId() {
		return fileId;
	}

	/** Returns the start line, if given. */
	public Optional<Integer> getoStartLine() {
		// Callers must handle the empty case before using the line.
		return startLine;
	}

	/** Returns the end line, if given. */
	public Optional<Integer> getoEndLine() {
		// The end line can be present while the start line is empty, since nothing here ties the
		// two together.
		return endLine;
	}
}
