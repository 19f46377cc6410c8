package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** The findings of one file in the generic external findings format, optionally with the file's content. */
public class ExternalFindingFileData {

	/** The path of the file. */
	@JsonProperty("path")
	private String path;

	/** The content of the file the findings refer to, may be {@code null}. */
	@JsonProperty("content")
	private String content;

	/** The findings. */
	@JsonProperty("findings")
	private List<ExternalFindingData> findings;

	/** Returns the path of the file. */
	public String getPath() {
		return path;
	}

	/** Returns the content of the file, or {@code null}. */
	public String getContent() {
		return content;
	}

	/** Returns the findings (empty if none were given). */
	public List<ExternalFindingData> getFindings() {
		// Absent findings give an immutable empty list, so a file entry without findings still
		// passes through.
		if (findings == null) {
			return Collections.emptyList();
		}
		return findings;
	}

	/** Checks that the data names a file. */
	public void validate() throws ReportParserException {
		// Both a missing and an empty path fail; missing findings or content are allowed.
		if (StringUtils.isEmpty(path)) {
			throw new ReportParserException("External findings must name the path of their file.");
		}
	}
}
