package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A result (diagnostic) in a Roslyn report: the rule, message and locations. */
public class RoslynResult {

	/** The id of the rule. */
	@JsonProperty("ruleId")
	private String ruleId;

	/** The message. */
	@JsonProperty("message")
	private String message;

	/** The locations, may be {@code null}. */
	@JsonProperty("locations")
	private List<RoslynLocation> locations;

	/** Returns the id of the rule. */
	public String getRuleId() {
		return ruleId;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the locations, may be {@code null}. */
	public List<RoslynLocation> getLocations() {
		// This is null, not empty, when the JSON has no locations property, so callers must check
		// it before iterating.
		return locations;
	}

	@Override
	public String toString() {
		return ruleId + ": " + message;
	}
}
