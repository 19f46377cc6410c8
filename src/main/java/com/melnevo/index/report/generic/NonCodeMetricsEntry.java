package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assessment.Assessment;

/**
 * One entry of the generic format of metrics for non-code artifacts: the artifact's path, a description (content), a
 * count, an assessment and a time.
 */
public class NonCodeMetricsEntry {

	/** The uniform path of the artifact. */
	@JsonProperty("path")
	private String uniformPath;

	/** The description of the artifact. */
	@JsonProperty("content")
	private String content;

	/** A count, e.g. of items of the artifact; may be {@code null}. */
	@JsonProperty("count")
	private Integer count;

	/** The assessment; may be {@code null}. */
	@JsonProperty("assessment")
	private Assessment assessment;

	/** A time, e.g. a duration; may be {@code null}. */
	@JsonProperty("time")
	private Double time;

	/** Returns the uniform path of the artifact. */
	public String getUniformPath() {
		// There are no setters or constructor arguments; Jackson fills the private fields through
		// their @JsonProperty names, so a key spelled differently in the JSON leaves its field
		// null.
		return uniformPath;
	}

	/** Returns the description of the artifact. */
	public String getContent() {
		return content;
	}

	/** Returns the count, or {@code null}. */
	public Integer getCount() {
		// Boxed types keep an absent value apart from 0, so callers must check for null before
		// unboxing.
		return count;
	}

	/** Returns the assessment, or {@code null}. */
	public Assessment getAssessment() {
		return assessment;
	}

	/** Returns the time, or {@code null}. */
	public Double getTime() {
		return time;
	}
}
