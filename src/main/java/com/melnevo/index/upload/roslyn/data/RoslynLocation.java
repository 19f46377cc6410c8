package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A location of a result in a Roslyn report. */
public class RoslynLocation {

	/** The file and region of the result. */
	@JsonProperty("resultFile")
	private RoslynPhysicalLocation resultLocation;

	/** Returns the file and region of the result. */
	public RoslynPhysicalLocation getResultLocation() {
		// Null when the JSON has no resultFile property.
		return resultLocation;
	}
}
