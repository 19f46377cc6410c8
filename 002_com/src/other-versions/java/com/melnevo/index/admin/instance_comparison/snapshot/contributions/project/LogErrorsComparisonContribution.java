/*
 * Holds, for one project, how often each log error name occurs, along with an optional detail
 * object. The counts are built from the names collection given to the constructor. getValues
 * passes the counts to MaintenanceLogErrorsComparisonContribution.convertToStringMap to get the
 * flat string map used for comparison. getDetails exposes the detail object and is empty when none
 * was given. Jackson rebuilds instances through the annotated constructor, using the same property
 * names the fields are written under.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Contribution input for log errors. */
public class LogErrorsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * One key is used both to write the field and to read the constructor argument, so the two
	 * cannot drift apart.
	 */
	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";

	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	private final Multiset<String> logErrorFrequencies;

	private static final String DETAIL_PROPERTY = "detail";

	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable ILogErrorsComparisonDetailContribution detail;

	@JsonCreator
	public LogErrorsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) Collection<String> logErrorNames,
			@JsonProperty(DETAIL_PROPERTY) @Nullable ILogErrorsComparisonDetailContribution detail) {
		super(contributor, project);
		// Duplicates in the names turn into counts, e.g. ["a", "a", "b"] gives a→2 and b→1.
		logErrorFrequencies = HashMultiset.create(logErrorNames);
		this.detail = detail;
	}

	@Override
	public Map<String, String> getValues() {
		return MaintenanceLogErrorsComparisonContribution.convertToStringMap(logErrorFrequencies);
	}

	@Override
	protected Optional<IDetailedInstanceComparisonContribution> getDetails() {
		// A null detail, as passed by non-detailed contributors, becomes an empty Optional.
		return Optional.ofNullable(detail);
	}
}
