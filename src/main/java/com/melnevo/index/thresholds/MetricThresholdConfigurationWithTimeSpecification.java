package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link MetricThresholdConfiguration} that is specified by a name and either a baseline, a timestamp or a revision.
 * If no name is specfied, an "AsOf"-interval-based reference to a configuration is useless.
 */
@ExportToTypeScript
public class MetricThresholdConfigurationWithTimeSpecification
		implements Serializable, Comparable<MetricThresholdConfigurationWithTimeSpecification> {

	private static final long serialVersionUID = 1L;

	private static final String THRESHOLD_CONFIGURATION_NAME_PROPERTY = "thresholdConfigurationName";
	private static final String BASELINE_NAME_PROPERTY = "baselineName";
	private static final String TIMESTAMP_PROPERTY = "timestamp";
	private static final String REVISION_NAME_PROPERTY = "revisionName";

	@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY)
	private final String thresholdConfigurationName;

	/** Name of the baseline used to specify the date for this configuration. */
	@JsonProperty(BASELINE_NAME_PROPERTY)
	private final @Nullable String baselineName;

	/** Date used to specify this configuration. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final @Nullable Long timestamp;

	/** Name of the revision used to specify the date for this configuration. */
	@JsonProperty(REVISION_NAME_PROPERTY)
	private final @Nullable String revisionName;

	/**
	 * Correspond to the {@code baselineName}, {@code timestamp}, or {@code revisionName}, depending on which of these is
	 * set. This is evaluated by the revision and baseline index.
	 */
	private transient Date evaluatedDate = null;

	/**
	 * Indicates that we already evaluated the date when {@link #evaluateDate(BaselineIndex, RepositoryRevisionIndex)}
	 * was called.
	 */
	private transient boolean isDateEvaluated = false;

	/**
	 * The name is checked only after all fields are assigned. A null or empty name throws
	 * IllegalArgumentException.
	 */
	@JsonCreator
	public MetricThresholdConfigurationWithTimeSpecification(
			@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY) String thresholdConfigurationName,
			@JsonProperty(BASELINE_NAME_PROPERTY) @Nullable String baselineName,
			@JsonProperty(TIMESTAMP_PROPERTY) @Nullable Long timestamp,
			@JsonProperty(REVISION_NAME_PROPERTY) @Nullable String revisionName) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.baselineName = baselineName;
		this.timestamp = timestamp;
		this.revisionName = revisionName;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(thresholdConfigurationName),
				"Threshold configuration name can't be empty.");
	}

	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	/**
	 * Precedence is baseline, then revision, then timestamp. If none is set, the evaluated date is
	 * null. The result is truncated to the start of the day and marks the date as evaluated.
	 */
	public void evaluateDate(BaselineIndex baselineIndex, RepositoryRevisionIndex revisionIndex)
			throws StorageException {
		Preconditions.checkNotNull(baselineIndex);
		Preconditions.checkNotNull(revisionIndex);

		Date evaluatedDate;
		if (!StringUtils.isEmpty(baselineName)) {
			evaluatedDate = evaluateForBaseline(baselineIndex);
		} else if (!StringUtils.isEmpty(revisionName)) {
			evaluatedDate = evaluateForRevision(revisionIndex);
		} else if (timestamp != null) {
			evaluatedDate = new Date(timestamp);
		} else {
			evaluatedDate = null;
		}
		// A null date is passed into the truncation as well, so the case with nothing set still
		// marks the date as evaluated.
		setEvaluatedDate(DateUtils.truncateToBeginOfDay(evaluatedDate));
	}

	/** Evaluates the timestamp to a baseline. */
	private Date evaluateForBaseline(BaselineIndex baselineIndex) throws StorageException, AssertionError {
		BaselineInfo baselineInfo = baselineIndex.getValue(baselineName);
		if (baselineInfo == null) {
			// Thrown when the baseline name is unknown.
			throw new StorageException("Baseline with name + " + baselineName + " does not exist.");
		}

		// Timestamps of zero or less are rejected as an assertion failure rather than turned into
		// a date.
		CCSMAssert.isFalse(baselineInfo.getTimestamp() <= 0, "Invalid timestamp for baseline " + baselineInfo.getName());
		return new Date(baselineInfo.getTimestamp());
	}

	/** Evaluates the timestamp to a revision. */
	private Date evaluateForRevision(RepositoryRevisionIndex revisionIndex) throws StorageException, AssertionError {
		long revisionTimestamp;
		// If a timestamp is also set, it takes priority over looking up the revision's commit.
		if (timestamp != null) {
			revisionTimestamp = timestamp;
		} else {
			// The first commit for the revision name provides the date.
			Optional<CommitDescriptor> commit = revisionIndex.getFirstCommit(revisionName);
			if (!commit.isPresent()) {
				throw new StorageException("Revision with name + " + revisionName + " does not exist.");
			}
			revisionTimestamp = commit.get().getTimestamp();
		}

		CCSMAssert.isFalse(revisionTimestamp <= 0, "Invalid timestamp for revision " + revisionName);
		return new Date(revisionTimestamp);
	}

	public Date getEvaluatedDate() {
		// Throws IllegalStateException if evaluateDate or setEvaluatedDate has not run yet.
		// Because the evaluated fields are transient, this also holds after deserialization.
		Preconditions.checkState(isDateEvaluated, "Date must be evaluated before accessing it.");
		return evaluatedDate;
	}

	@VisibleForTesting
	void setEvaluatedDate(Date evaluatedDate) {
		this.evaluatedDate = evaluatedDate;
		isDateEvaluated = true;
	}

	/** Sorts by evaluated date (nulls first). */
	@Override
	public int compareTo(MetricThresholdConfigurationWithTimeSpecification that) {
		// Both sides must have been evaluated, otherwise getEvaluatedDate throws. A null evaluated
		// date sorts before any real date.
		return Ordering.natural().nullsFirst().onResultOf(MetricThresholdConfigurationWithTimeSpecification::getEvaluatedDate).compare(this,
				that);
	}
}
