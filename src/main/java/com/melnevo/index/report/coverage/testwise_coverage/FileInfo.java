package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Argument constructor class for a {@link FileInfo}.
 */
public class FileInfo {

	private static final String PATH_PROPERTY = "path";

	private static final String COVERABLE_LINES_PROPERTY = "coverableLines";

	/** The file path */
	@JsonProperty(PATH_PROPERTY)
	public final String path;

	/** The coverable lines in this file. */
	@JsonProperty(COVERABLE_LINES_PROPERTY)
	public final @Nullable String coverableLines;

	/**
	 * Jackson builds instances through this constructor, so the property names here must match the
	 * field annotations.
	 */
	@JsonCreator
	public FileInfo(@JsonProperty(PATH_PROPERTY) String path,
					@JsonProperty(COVERABLE_LINES_PROPERTY) @Nullable String coverableLines) {
		// A missing "path" key leaves this null; the V2 builder passes it straight to path lookup.
		this.path = path;
		this.coverableLines = coverableLines;
	}
}
