/*
 * Counts worker log errors by trigger name and, on request, also keeps per-entry detail. These
 * counts become comparison values keyed by trigger name. Snapshots are built from raw logs through
 * the second constructor, while the Jackson constructor restores an already counted multiset. The
 * static conversion below is also used by the project-level log errors contribution, so both
 * produce values of the same shape.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Global comparison contribution for errors from the worker logs.
 */
public class MaintenanceLogErrorsComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The field annotations and the constructor parameters share these names so that writing and
	 * reading the JSON stay in step.
	 */
	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";
	private static final String DETAIL_PROPERTY = "detail";

	/** The frequency of each log error. */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	private final Multiset<String> logErrorFrequencies;

	/** Detail about the log errors. */
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable MaintenanceLogErrorsComparisonDetailContribution detail;

	/** Constructor. */
	@JsonCreator
	public MaintenanceLogErrorsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) Multiset<String> logErrorFrequencies,
			@JsonProperty(DETAIL_PROPERTY) @Nullable MaintenanceLogErrorsComparisonDetailContribution detail) {
		super(contributor);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	/** Constructor. */
	public MaintenanceLogErrorsComparisonContribution(String contributor, Collection<ShortWorkerLog> errorLogs,
			boolean detailed) {
		super(contributor);

		// Each log adds one occurrence of its trigger name, so three logs with triggers A, A and B
		// give A=2 and B=1.
		logErrorFrequencies = HashMultiset
				.create(CollectionUtils.map(errorLogs, ShortWorkerLog::getTriggerName));
		// Detail is kept only on request. Otherwise it stays null and that null is passed through
		// to every value.
		if (detailed) {
			detail = new MaintenanceLogErrorsComparisonDetailContribution();
			// Every log entry goes into the detail, not just one per trigger, even though the
			// counts are grouped by trigger.
			errorLogs.forEach(detail::addLogEntry);
		} else {
			detail = null;
		}
	}

	/** Returns log trigger name -> count as a map with string values. */
	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		return convertToStringMap(logErrorFrequencies, detail);
	}

	/** Returns a modifiable map of strings representing the multiset's contents. */
	public static Map<String, StringInstanceComparisonValue> convertToStringMap(Multiset<String> logErrorFrequencies,
			@Nullable IDetailedInstanceComparisonContribution detail) {
		// Builds one entry per distinct element, keyed by that element. An empty multiset gives an
		// empty map.
		HashMap<String, StringInstanceComparisonValue> result = new HashMap<>();
		for (Multiset.Entry<String> errorsForTrigger : logErrorFrequencies.entrySet()) {
			// The count becomes decimal text, so A occurring twice gives the value "2". The same
			// detail object is attached to every entry.
			result.put(errorsForTrigger.getElement(), new StringInstanceComparisonValue(errorsForTrigger.getElement(),
					String.valueOf(errorsForTrigger.getCount()), detail));
		}
		return result;
	}
}
