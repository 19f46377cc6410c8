package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A run of an analysis tool in a Roslyn report: the tool and its results. */
public class RoslynAnalysisToolRun {

	/** The tool. */
	@JsonProperty("tool")
	private RoslynTool tool;

	/** The results. */
	@JsonProperty("results")
	private List<RoslynResult> results = new ArrayList<>();

	/** Returns the tool. */
	public RoslynTool getTool() {
		return tool;
	}

	/** Returns the results. */
	public List<RoslynResult> getResults() {
		// This is empty rather than null when the JSON has no results property, since the field
		// starts as an empty list.
		return results;
	}

	/** The tool of a run. */
	public static class RoslynTool {

		/** The name of the tool. */
		@JsonProperty("name")
		private String name;

		/** Returns the name of the tool. */
		public String getName() {
			// Null when the tool has no name property.
			return name;
		}
	}
}
