/*
 * Holds five feature usage totals as an immutable value that Jackson writes from the annotated
 * private fields, there being no getters; UsageData carries it as its features section.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Fragment containing how much some features are used across all projects. */
public class FeatureUsageCounts {

	@JsonProperty("architectures")
	private final int architectures;

	@JsonProperty("issueQueries")
	private final int issueQueries;

	@JsonProperty("projectsWithNonCodeMetrics")
	private final int projectsWithNonCodeMetrics;

	@JsonProperty("projectsWithTestResults")
	private final int projectsWithTestResults;

	@JsonProperty("projectsWithTestCoverage")
	private final int projectsWithTestCoverage;

	/**
	 * All five parameters are ints, so swapped arguments still compile; they are stored unchecked
	 * in field order.
	 */
	public FeatureUsageCounts(int architectures, int issueQueries, int projectsWithNonCodeMetrics,
			int projectsWithTestResults, int projectsWithTestCoverage) {
		this.architectures = architectures;
		this.issueQueries = issueQueries;
		this.projectsWithNonCodeMetrics = projectsWithNonCodeMetrics;
		this.projectsWithTestResults = projectsWithTestResults;
		this.projectsWithTestCoverage = projectsWithTestCoverage;
	}
}
