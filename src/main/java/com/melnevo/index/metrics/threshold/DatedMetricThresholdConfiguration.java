package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;

/** A metric threshold configuration together with the date from which on it is used (if it has one). */
public class DatedMetricThresholdConfiguration {

	/** The threshold configuration. */
	private final MetricThresholdConfiguration thresholdConfiguration;

	/** The date from which on the configuration is used, or {@code null} if it is used from the beginning. */
	private final @Nullable Date startDate;

	/** Constructor. */
	public DatedMetricThresholdConfiguration(MetricThresholdConfiguration thresholdConfiguration,
			@Nullable Date startDate) {
		this.thresholdConfiguration = thresholdConfiguration;
		this.startDate = startDate;
	}

	/** Returns the threshold configuration. */
	public MetricThresholdConfiguration getThresholdConfiguration() {
		return thresholdConfiguration;
	}

	/** Returns the date from which on the configuration is used, if it has one. */
	public Optional<Date> getStartDate() {
		// A null start date, meaning the configuration is used from the beginning, becomes an
		// empty Optional.
		return Optional.ofNullable(startDate);
	}

	/** Returns whether the configuration is used after the given date, i.e. it has no start date or starts later. */
	public boolean isValidAfter(Date date) {
		// The comparison is strict: a configuration starting on the given date is not valid after
		// it, while one without a start date always is.
		return startDate == null || startDate.after(date);
	}
}
