package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The coverage of a test in one file (v1 of the test-wise coverage report format). */
public class FileCoverage {

	/**
	 * Shared by the field and constructor annotations so the JSON names stay in step.
	 */
	private static final String FILE_NAME_PROPERTY = "fileName";

	private static final String COVERED_LINES_PROPERTY = "coveredLines";

	/** The name of the file (in the directory of its {@link PathCoverage}). */
	@JsonProperty(FILE_NAME_PROPERTY)
	public final String fileName;

	/** The covered lines, as line ranges, e.g. "1-4,7". */
	@JsonProperty(COVERED_LINES_PROPERTY)
	public final String coveredLines;

	/** Constructor. */
	@JsonCreator
	public FileCoverage(@JsonProperty(FILE_NAME_PROPERTY) String fileName,
			@JsonProperty(COVERED_LINES_PROPERTY) String coveredLines) {
		// Both values are stored as given; coveredLines is neither parsed nor checked here.
		this.fileName = fileName;
		this.coveredLines = coveredLines;
	}
}
