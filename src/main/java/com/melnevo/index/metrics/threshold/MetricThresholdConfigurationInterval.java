package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Internal class representing (logically) an interval of time for which a set of metric thresholds is valid. The
 * interval is delimited by two configurations, one at the beginning of the interval and the other at the end of the
 * interval. The threshold values during the interval are determined from these configurations by using the
 * {@link IThresholdComputationLogic} (which may, for example, average the thresholds from both configurations).
 * <p>
 * From the thresholds it is possible to compute {@link EvaluatedMetricThreshold}s for the application using the
 * interval. The {@link IThresholdComputationLogic} determines how the <em>time points</em> and the <em>values</em> of
 * the evaluated thresholds should be computed from the current and the next configuration.
 * <p>
 * The {@link IThresholdComputationLogic} used in
 * {@link #evaluateThreshold(String, String, Date, IThresholdComputationLogic)} needs to be thread-safe when called
 * from multiple threads concurrently.
 */
public class MetricThresholdConfigurationInterval {

	/** The configuration at the beginning of the interval. */
	private final DatedMetricThresholdConfiguration currentConfigurationEntry;

	/** The configuration at the end of the interval, until which the current configuration is used. */
	private final DatedMetricThresholdConfiguration nextConfigurationEntry;

	/** Whether the interval is the first one. */
	private final boolean isFirstInterval;

	/** Whether the interval is the final one. */
	private final boolean isLastInterval;

	/**
	 * Cache of all {@link MetricThreshold}s in the current configuration (i.e. retrieving them is expensive). The map
	 * allows looking up the thresholds by group and name. This map is lazily initialized and is protected by the
	 * current object.
	 */
	private transient Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfCurrentConfiguration;

	/**
	 * Cache of all {@link MetricThreshold}s in the next configuration (i.e. retrieving them is expensive). This map is
	 * lazily initialized and is protected by the current object.
	 */
	private transient Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfNextConfiguration;

	/**
	 * Both entries must be non-null; for a single configuration the same entry is passed twice, so
	 * the current and next caches then hold the same thresholds.
	 */
	public MetricThresholdConfigurationInterval(DatedMetricThresholdConfiguration currentConfigurationEntry,
			DatedMetricThresholdConfiguration nextConfigurationEntry, boolean isFirstInterval, boolean isLastInterval) {
		CCSMAssert.isNotNull(currentConfigurationEntry);
		CCSMAssert.isNotNull(nextConfigurationEntry);

		this.currentConfigurationEntry = currentConfigurationEntry;
		this.nextConfigurationEntry = nextConfigurationEntry;
		this.isFirstInterval = isFirstInterval;
		this.isLastInterval = isLastInterval;
	}

	/** Constructs a single interval containing a single configuration for the whole timespan. */
	public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
			DatedMetricThresholdConfiguration datedConfiguration) {
		// First and last at once marks the only interval; if the entry has no start date, dates
		// are ignored entirely.
		return new MetricThresholdConfigurationInterval(datedConfiguration, datedConfiguration, true, true);
	}

	/**
	 * Wraps the configuration with the given start date, so the resulting single interval still
	 * has a dated next entry and dates are checked.
	 */
	public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
			MetricThresholdConfiguration thresholdConfiguration, Date startDate) {
		return createFromSingleConfiguration(new DatedMetricThresholdConfiguration(thresholdConfiguration, startDate));
	}

	/**
	 * Computes and returns the metric threshold configuration for the given date. The result may be either the current
	 * or the configuration provided for the next interval.
	 */
	public MetricThresholdConfiguration getConfigurationAtDate(Date evaluationDate) {
		MetricThresholdConfiguration currentConfiguration = getCurrentConfigurationEntry().getThresholdConfiguration();
		// Without any start date there is nothing to compare against, so the one configuration
		// applies at every date.
		if (isSingleIntervalWithoutDate()) {
			return currentConfiguration;
		}

		// Only the last interval switches to the next configuration; any earlier interval returns
		// the current one up to its end.
		if (isLastInterval()) {
			CCSMAssert.isTrue(nextConfigurationEntry.getStartDate()
							.isPresent(),
					"start date of non-first configuration is not set");

			// The comparison is strict: at exactly the next start date the current configuration
			// is still returned.
			if (evaluationDate.after(nextConfigurationEntry.getStartDate()
					.get())) {
				return getNextConfigurationEntry().getThresholdConfiguration();
			}
		}

		return currentConfiguration;
	}

	/** @see #currentConfigurationEntry */
	public DatedMetricThresholdConfiguration getCurrentConfigurationEntry() {
		return currentConfigurationEntry;
	}

	/** @see #nextConfigurationEntry */
	public DatedMetricThresholdConfiguration getNextConfigurationEntry() {
		return nextConfigurationEntry;
	}

	/** @see #isFirstInterval */
	public boolean isFirstInterval() {
		return isFirstInterval;
	}

	/** @see #isLastInterval */
	public boolean isLastInterval() {
		return isLastInterval;
	}

	/** Returns whether this interval is the only one. If yes, the dates are not to be used. */
	public boolean isSingleIntervalWithoutDate() {
		// A single interval whose entry carries a start date is not counted here, so the date
		// checks still apply to it.
		return isFirstInterval() && isLastInterval() && !getNextConfigurationEntry().getStartDate()
				.isPresent();
	}

	/**
	 * Initializes the cache for configuration thresholds if not already done. Note that the caches may become outdated
	 * in case of configuration changes during operation.
	 */
	private synchronized void ensureCacheInitialized() throws MetricThresholdConfigurationException {
		// If one cache is not null, then both are not null
		if (this.cachedThresholdMapOfCurrentConfiguration != null) {
			// Both caches are assigned together under the same lock, so a non-null current cache
			// implies a non-null next cache.
			CCSMAssert.isNotNull(cachedThresholdMapOfNextConfiguration);
			return;
		}

		// If building the current cache throws, neither field is set and the next call retries
		// from scratch.
		this.cachedThresholdMapOfCurrentConfiguration = createCacheForConfiguration(this.currentConfigurationEntry);
		this.cachedThresholdMapOfNextConfiguration = createCacheForConfiguration(this.nextConfigurationEntry);
	}

	/**
	 * Initializes the cache for the given {@link DatedMetricThresholdConfiguration} where all {@link MetricThreshold}s
	 * are collected in a map for easy access.
	 */
	private static Map<MetricThresholdIdentifier, MetricThreshold> createCacheForConfiguration(
			DatedMetricThresholdConfiguration configurationEntry) throws MetricThresholdConfigurationException {
		List<MetricThresholdGroup> thresholdGroups = configurationEntry.getThresholdConfiguration()
				.computeTransitiveMetricThresholdGroups();
		Map<MetricThresholdIdentifier, MetricThreshold> result = new HashMap<>();
		for (MetricThresholdGroup group : thresholdGroups) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// Entries are keyed by group and threshold, so a threshold with the same
				// identifier in a later group overwrites the earlier one.
				result.put(new MetricThresholdIdentifier(group, threshold), threshold);
			}
		}
		return result;
	}

	/**
	 * Evaluates the threshold with the given name from the given group using the default
	 * {@link IThresholdComputationLogic}.
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThresholdWithDefaultLogic(String thresholdDisplayName,
			String groupName, Date evaluationDate) throws MetricThresholdConfigurationException {
		return evaluateThreshold(thresholdDisplayName, groupName, evaluationDate,
				IThresholdComputationLogic.createDefault());
	}

	/**
	 * Evaluates the threshold with the given name from the given group <em>at</em> the given date. How thresholds of
	 * both configurations are combined depends on the {@link IThresholdComputationLogic}.
	 *
	 * @param thresholdComputationLogic computes metric thresholds based on existing thresholds in both configurations. This
	 *                                  should be the same every time an interval is created and used, otherwise inconsistent
	 *                                  thresholds may be the result.
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdDisplayName, String groupName,
			Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
			throws MetricThresholdConfigurationException {
		// A threshold missing from both configurations becomes an empty Optional instead of null.
		return Optional.ofNullable(this.evaluateThresholdInternal(thresholdDisplayName, groupName, evaluationDate,
				thresholdComputationLogic));
	}

	/**
	 * Evaluates the given threshold at the given date according to the threshold computation logic.
	 */
	private EvaluatedMetricThreshold evaluateThresholdInternal(String thresholdDisplayName, String groupName,
			Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
			throws MetricThresholdConfigurationException {
		// The range check runs before the caches are touched, so an out-of-range date fails
		// without loading any thresholds.
		assertDateInRange(evaluationDate);

		ensureCacheInitialized();

		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(groupName, thresholdDisplayName);
		// Both lookups use the same identifier built from group name and display name, matching
		// the keys from createCacheForConfiguration.
		MetricThreshold thresholdInCurrentConfiguration = this.cachedThresholdMapOfCurrentConfiguration.get(
				thresholdIdentifier);
		MetricThreshold thresholdInNextConfiguration = this.cachedThresholdMapOfNextConfiguration.get(
				thresholdIdentifier);
		return evaluateThresholdInternal(evaluationDate, thresholdComputationLogic, thresholdInCurrentConfiguration,
				thresholdInNextConfiguration);
	}

	/**
	 * Evaluates the given threshold at the given date according to the threshold computation logic.
	 */
	private EvaluatedMetricThreshold evaluateThresholdInternal(Date evaluationDate,
			IThresholdComputationLogic thresholdComputationLogic, MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration) throws AssertionError {
		if (thresholdInCurrentConfiguration == null && thresholdInNextConfiguration == null) {
			// Threshold was not defined at all
			return null;
		}

		// Only the next configuration defines the threshold, so the logic gets just that threshold
		// and the date.
		if (thresholdInCurrentConfiguration == null) {
			return thresholdComputationLogic.createThresholdThatExistsOnlyAtIntervalEnd(thresholdInNextConfiguration,
					evaluationDate);
		}

		if (thresholdInNextConfiguration == null) {
			// Threshold no longer existed at the end of the interval
			return thresholdComputationLogic.createThresholdThatExistsOnlyAtIntervalBegin(
					thresholdInCurrentConfiguration, evaluationDate);
		}

		return evaluateThresholdInternalWithBothThresholdsPresent(evaluationDate, thresholdComputationLogic,
				thresholdInCurrentConfiguration, thresholdInNextConfiguration);
	}

	/**
	 * Evaluates the given threshold at the given date according to the threshold computation logic given that both
	 * thresholds are defined in both appropriate configurations and are not <code>null</code>.
	 */
	private EvaluatedMetricThreshold evaluateThresholdInternalWithBothThresholdsPresent(Date evaluationDate,
			IThresholdComputationLogic thresholdComputationLogic, MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration) throws AssertionError {
		// Both thresholds are available
		if (isFirstInterval && isLastInterval) {
			// In the only interval the threshold from the current configuration alone is used,
			// since both entries are the same.
			return thresholdComputationLogic.createThresholdInOnlyInterval(thresholdInCurrentConfiguration,
					evaluationDate);
		}

		if (isFirstInterval) {
			// The first interval reaches back without a lower date bound, so no interval dates are
			// passed.
			return thresholdComputationLogic.createThresholdInFirstInterval(thresholdInCurrentConfiguration,
					evaluationDate);
		}

		// From here on the interval is neither first nor only, so both ends must be dated to bound
		// the interpolation.
		CCSMAssert.isTrue(currentConfigurationEntry.getStartDate()
						.isPresent(),
				"Start date of current configuration is missing");
		CCSMAssert.isTrue(nextConfigurationEntry.getStartDate()
						.isPresent(),
				"Start date of next configuration is missing");

		Date intervalStartDate = currentConfigurationEntry.getStartDate()
				.get();
		Date intervalEndDate = nextConfigurationEntry.getStartDate()
				.get();
		// The last-interval flag is passed on so the logic can treat dates after the end of the
		// final interval.
		return thresholdComputationLogic.createThresholdInInterval(thresholdInCurrentConfiguration,
				thresholdInNextConfiguration, isLastInterval, intervalStartDate, intervalEndDate, evaluationDate);
	}

	/**
	 * Returns whether an interval is valid after the given date. This is the case if the interval is the first one or
	 * the current configuration entry is valid after the given date.
	 */
	public boolean isValidAfter(Date date) {
		if (isFirstInterval) {
			// The first interval always comprises time going into the past,
			// thus it is valid after any arbitrary date
			return true;
		}

		// Later intervals delegate to the start date of their current entry.
		return currentConfigurationEntry.isValidAfter(date);
	}

	/**
	 * Checks whether the passed date is in the date range of this interval and throws an {@link AssertionError}
	 * otherwise.
	 */
	private void assertDateInRange(Date date) throws AssertionError {
		// The first interval has no lower bound and an undated single interval has no bounds, so
		// any date is accepted.
		if (isSingleIntervalWithoutDate() || isFirstInterval()) {
			return;
		}

		// The current start date is read without a presence check; non-first intervals are
		// expected to always carry one.
		CCSMAssert.isFalse(date.before(currentConfigurationEntry.getStartDate()
				.get()), date + " is before the start date of the current configuration");

		CCSMAssert.isTrue(nextConfigurationEntry.getStartDate()
						.isPresent(),
				"Start date of the next configuration is not set and this is not the first interval");

		// The last interval is open-ended, so only intermediate intervals reject dates after the
		// next start date.
		if (!isLastInterval()) {
			CCSMAssert.isFalse(date.after(nextConfigurationEntry.getStartDate()
					.get()), date
					+ " is after the start date of the next configuration and this is not the first or last interval");
		}
	}

	@Override
	public String toString() {
		return "MetricThresholdConfigurationInterval [" + "currentConfigurationEntry="
				+ currentConfigurationEntry.getThresholdConfiguration()
				.getName() + ", nextConfigurationEntry=" + nextConfigurationEntry.getThresholdConfiguration()
				.getName() + "]";
	}

}
