package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contribution to check whether any of the Maintenance jobs produced errors.
 * The frequency of each type of errors is compared.
 */
public class MaintenanceLogErrorsComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";
	private static final String DETAIL_PROPERTY = "detail";

	/** log error frequencies for trigger names. */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	private final Multiset<String> logErrorFrequencies;
	/**
	 * Null when the contribution was created without details; also null after deserializing such a
	 * snapshot.
	 */
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable MaintenanceLogErrorsComparisonDetailContribution detail;

	/** Creates a contribution with log error frequencies for trigger names. */
	@JsonCreator
	public MaintenanceLogErrorsComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) Multiset<String> logErrorFrequencies,
			@JsonProperty(DETAIL_PROPERTY) @Nullable MaintenanceLogErrorsComparisonDetailContribution detail) {
		super(contributor);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	/**
	 * Creates a contribution with log error frequencies for trigger names and maybe
	 * details.
	 *
	 * You need to provide boolean for details otherwise it won't consider them.
	 */
	public MaintenanceLogErrorsComparisonContribution(String contributor, Collection<ShortWorkerLog> errorLogs,
													  boolean detailed) {
		super(contributor);
		// Each log adds one occurrence of its trigger name, so three errors of one trigger give a
		// count of 3 for that name.
		logErrorFrequencies = HashMultiset.create(CollectionUtils.map(errorLogs, ShortWorkerLog::getTriggerName));
		// Details are only collected on request; otherwise detail stays null and getDetails
		// returns empty.
		if (detailed) {
			detail = new MaintenanceLogErrorsComparisonDetailContribution();
			errorLogs.forEach(detail::addLogEntry);
		} else {
			detail = null;
		}
	}

	/** Returns map with the logFrequencies of each trigger name. */
	@Override
	public Map<String, String> getValues() {
		// Counts become strings because comparison results compare string values, e.g. count 3
		// becomes "3".
		return convertToStringMap(logErrorFrequencies);
	}

	@Override
	protected Optional<IDetailedInstanceComparisonContribution> getDetails() {
		return Optional.ofNullable(detail);
	}

	/**
	 * Converts logErrorFrequencies from {@link Multiset<String>} to {@link Map<String, String>}
	 *
	 * @param logErrorFrequencies with the number of log errors for trigger names
	 *
	 * @return map with the number of log errors for trigger names
	 */
	public static Map<String, String> convertToStringMap(Multiset<String> logErrorFrequencies) {
		HashMap<String, String> result = new HashMap<>();
		// Only elements with a count above zero appear in entrySet, so triggers without errors are
		// absent rather than "0".
		for (Multiset.Entry<String> errorsForTrigger : logErrorFrequencies.entrySet()) {
			result.put(errorsForTrigger.getElement(),
					String.valueOf(errorsForTrigger.getCount()));
		}
		return result;
	}
}
