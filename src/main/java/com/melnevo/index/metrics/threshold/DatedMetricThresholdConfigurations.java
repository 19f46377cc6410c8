package com.melnevo.index.metrics.threshold;

import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The metric threshold configurations of a project in the order of their start dates. Two neighboring entries make a
 * {@link MetricThresholdConfigurationInterval}; a single entry makes a single interval. The first interval is never
 * the last one of two entries: the second entry then makes the last interval on its own.
 */
public class DatedMetricThresholdConfigurations {

	/** The entries, in the order of their start dates (the first may have none). */
	private final List<DatedMetricThresholdConfiguration> entries = new ArrayList<>();

	/** Adds a configuration that is used from the given date on (entries must be added in the order of their dates). */
	public void addEntry(MetricThresholdConfiguration thresholdConfiguration, @Nullable Date startDate) {
		entries.add(new DatedMetricThresholdConfiguration(thresholdConfiguration, startDate));
	}

	/** Returns the intervals between the neighboring entries, in their order. */
	public List<MetricThresholdConfigurationInterval> getAllIntervals() {
		List<MetricThresholdConfigurationInterval> intervals = new ArrayList<>();
		// With no entries an empty list is returned, and getConfigurationInterval then throws.
		if (entries.size() == 1) {
			intervals.add(MetricThresholdConfigurationInterval.createFromSingleConfiguration(entries.get(0)));
			return intervals;
		}
		// n entries give n - 1 intervals. For three entries (0,1) is first and (1,2) last; for
		// four, (1,2) is neither first nor last.
		for (int i = 0; i + 1 < entries.size(); i++) {
			intervals.add(new MetricThresholdConfigurationInterval(entries.get(i), entries.get(i + 1), i == 0,
					i > 0 && i + 2 == entries.size()));
		}
		// With two entries the only loop interval is first but not last, so the second entry is
		// added as a last interval of its own.
		if (entries.size() == 2) {
			intervals.add(new MetricThresholdConfigurationInterval(entries.get(1), entries.get(1), false, true));
		}
		return intervals;
	}

	/**
	 * Returns the interval that covers the date: the first interval covers all dates before its end, the last one all
	 * dates after its start.
	 */
	public MetricThresholdConfigurationInterval getConfigurationInterval(Date date) {
		List<MetricThresholdConfigurationInterval> intervals = getAllIntervals();
		for (MetricThresholdConfigurationInterval interval : intervals) {
			// A date equal to the next entry's start stays in the earlier interval. The next entry
			// of every non-last interval must have a start date, as Optional.get is called
			// unchecked.
			if (interval.isLastInterval() || !date.after(interval.getNextConfigurationEntry().getStartDate().get())) {
				return interval;
			}
		}
		throw new IllegalStateException("No threshold configuration interval covers " + date);
	}

	/**
	 * Creates the dated configurations from the configured time specifications: their dates are evaluated (baselines
	 * and revisions are looked up in the project), then the named configurations are loaded in the order of the dates.
	 */
	public static DatedMetricThresholdConfigurations createFromConfigurationsWithTimeSpecification(
			List<MetricThresholdConfigurationWithTimeSpecification> configurationsWithTimeSpecification,
			InternalProjectId projectId, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		RepositoryRevisionIndex revisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class,
				null);
		// A copy is sorted, so the caller's list keeps its order. Dates are evaluated on every
		// entry before the sort, which orders by them.
		List<MetricThresholdConfigurationWithTimeSpecification> sorted = new ArrayList<>(
				configurationsWithTimeSpecification);
		for (MetricThresholdConfigurationWithTimeSpecification entry : sorted) {
			entry.evaluateDate(baselineIndex, revisionIndex);
		}
		Collections.sort(sorted);

		DatedMetricThresholdConfigurations result = new DatedMetricThresholdConfigurations();
		for (MetricThresholdConfigurationWithTimeSpecification entry : sorted) {
			MetricThresholdConfiguration configuration = ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
					entry.getThresholdConfigurationName(), true, projectId, projectStorageSystem, globalStorageSystem);
			// A missing configuration fails the whole creation rather than skipping the entry.
			if (configuration == null) {
				throw new StorageException(
						"Threshold configuration with name " + entry.getThresholdConfigurationName() + " not found");
			}
			// Entries are added in sorted order, as addEntry requires.
			result.addEntry(configuration, entry.getEvaluatedDate());
		}
		return result;
	}

	/**
	 * Returns an error message if one of the configured time specifications names a threshold configuration that does
	 * not exist (or cannot be read), else {@code null}.
	 */
	public static String areConfigurationsWithTimeSpecificationValid(
			List<MetricThresholdConfigurationWithTimeSpecification> configurationsWithTimeSpecification,
			IStorageInfo storageInfo) {
		// Only the first problem is reported; a storage failure becomes a message instead of being
		// thrown.
		for (MetricThresholdConfigurationWithTimeSpecification entry : configurationsWithTimeSpecification) {
			try {
				if (ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
						entry.getThresholdConfigurationName(), true, storageInfo.getInternalId(),
						storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem()) == null) {
					return "Threshold configuration with name " + entry.getThresholdConfigurationName()
							+ " not found";
				}
			} catch (StorageException e) {
				return "Threshold configuration with name " + entry.getThresholdConfigurationName()
						+ " cannot be read: " + e.getMessage();
			}
		}
		return null;
	}
}
