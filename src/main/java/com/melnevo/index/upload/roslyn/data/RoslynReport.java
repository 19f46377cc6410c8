package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A report (error log in the SARIF format) written by the Roslyn compiler and its analyzers. */
public class RoslynReport {

	/** The runs of analysis tools. */
	@JsonProperty("runs")
	private List<RoslynAnalysisToolRun> runs;

	/** Returns the runs of analysis tools, may be {@code null}. */
	public List<RoslynAnalysisToolRun> getRuns() {
		// This is null when the JSON has no runs property, because, unlike the results of a run,
		// the field has no initial value.
		return runs;
	}
}
