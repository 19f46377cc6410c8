package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Detail contribution for maintenance log errors. Features the concrete log entry timestamps (millis from epoch) for
 * each trigger name of erroneous maintenance jobs
 */
class MaintenanceLogErrorsComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	private static final long serialVersionUID = 1L;
	private static final String LOG_TIMESTAMPS_FOR_TRIGGER_PROPERTY = "logTimestampsForTrigger";

	/**
	 * Timestamps (millis from epoch) of the concrete logs for each trigger name
	 */
	@JsonProperty(LOG_TIMESTAMPS_FOR_TRIGGER_PROPERTY)
	private final @NonNull Map<String, Set<Long>> logTimestampsForTrigger;

	@JsonCreator
	MaintenanceLogErrorsComparisonDetailContribution(@JsonProperty(LOG_TIMESTAMPS_FOR_TRIGGER_PROPERTY) @NonNull Map<String, Set<Long>> logTimestampsForTrigger) {
		// Deserialized data must carry the map; a missing property fails here instead of later on
		// lookup.
		CCSMAssert.isNotNull(logTimestampsForTrigger, () -> "Expected \"logTimestampsForTrigger\" to be not null");
		this.logTimestampsForTrigger = logTimestampsForTrigger;
	}

	public MaintenanceLogErrorsComparisonDetailContribution() {
		logTimestampsForTrigger = new HashMap<>();
	}

	/** Adds the timestamp of the worker log for its trigger name. */
	public void addLogEntry(ShortWorkerLog log) {
		// Timestamps are kept as a set, so two logs of one trigger at the same millisecond count
		// once in the details.
		logTimestampsForTrigger.computeIfAbsent(log.getTriggerName(), ignored -> new HashSet<>())
				.add(log.getTimestamp());
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String triggerName) {
		// Keys are the timestamp as decimal string; an unknown trigger yields an empty map instead
		// of failing.
		return logTimestampsForTrigger.getOrDefault(triggerName, Collections.emptySet()).stream()
				.collect(Collectors.toMap(String::valueOf,
						logTimestamp -> DetailedInstanceComparisonValue.ofMaintenanceLogError(triggerName, logTimestamp)));
	}
}
