package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** The coverage of a test in the files of one directory (v1 of the test-wise coverage report format). */
public class PathCoverage {

	private static final String PATH_PROPERTY = "path";

	private static final String FILES_PROPERTY = "files";

	/** The path of the directory. */
	@JsonProperty(PATH_PROPERTY)
	public final String path;

	/** The coverage in the files of the directory. */
	@JsonProperty(FILES_PROPERTY)
	public final List<FileCoverage> files;

	/** Constructor. */
	@JsonCreator
	public PathCoverage(@JsonProperty(PATH_PROPERTY) String path,
			@JsonProperty(FILES_PROPERTY) List<FileCoverage> files) {
		this.path = path;
		// A missing or null "files" array becomes an empty list, so readers need no null check;
		// the path may still be null.
		this.files = files == null ? new ArrayList<>() : files;
	}
}
