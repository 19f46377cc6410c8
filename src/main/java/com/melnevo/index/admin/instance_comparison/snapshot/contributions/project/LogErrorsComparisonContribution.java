/*
 * Counts log error names for one project and hands the counts to the same conversion the global
 * maintenance log contribution uses. Both therefore yield values keyed by name, with the count as
 * decimal text and the same optional detail attached to each.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;

import java.util.Collection;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Project comparison contribution for log errors of a project.
 */
public class LogErrorsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";
	private static final String DETAIL_PROPERTY = "detail";

	/** The frequency of each log error. */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	private final Multiset<String> logErrorFrequencies;

	/** Detail about the log errors. */
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable ILogErrorsComparisonDetailContribution detail;

	/** Constructor. */
	@JsonCreator
	public LogErrorsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) Collection<String> logErrorNames,
			@JsonProperty(DETAIL_PROPERTY) @Nullable ILogErrorsComparisonDetailContribution detail) {
		super(contributor, project);
		// The property holds one name per occurrence, and the multiset counts them, so ["X", "X",
		// "Y"] gives X=2 and Y=1.
		this.logErrorFrequencies = HashMultiset.create(logErrorNames);
		this.detail = detail;
	}

	/** Returns log trigger name -> count as a map with string values. */
	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		// The detail may be null; it is attached unchanged to every value.
		return MaintenanceLogErrorsComparisonContribution.convertToStringMap(logErrorFrequencies, detail);
	}

}
