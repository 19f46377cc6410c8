package com.melnevo.index.metrics.threshold;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/** Implementation of {@link IThresholdComputationLogic} that interpolates linearly within intervals. */
class LinearThresholdComputationLogic implements IThresholdComputationLogic {

	@Override
	public EvaluatedMetricThreshold createThresholdInFirstInterval(MetricThreshold threshold, Date evaluationDate) {
		// The first interval, the only interval and thresholds present at only one border all keep
		// their configured values, because there is no second value to interpolate toward.
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdInOnlyInterval(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold threshold,
			Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold threshold,
			Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdInInterval(MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration, boolean isLastInterval, Date intervalStartDate,
			Date intervalEndDate, Date evaluationDate) {
		CCSMAssert.isFalse(intervalStartDate.after(intervalEndDate), "interval start after end date");
		CCSMAssert.isFalse(evaluationDate.before(intervalStartDate), "evaluation date before interval start");
		// Only the last interval may be evaluated beyond its end; the clamp below then holds the
		// end value.
		CCSMAssert.isTrue(isLastInterval || !evaluationDate.after(intervalEndDate),
				"evaluation date after interval end");
		CCSMAssert.isNotNull(thresholdInCurrentConfiguration);
		CCSMAssert.isNotNull(thresholdInNextConfiguration);

		// Day counts are truncated to int, so the interpolation moves in whole-day steps.
		int intervalLengthInDays = (int) DateUtils.diffDays(intervalStartDate, intervalEndDate);
		int daysSinceIntervalStart = (int) DateUtils.diffDays(intervalStartDate, evaluationDate);

		Double computedThresholdYellow = computeLinearThresholdValue(
				thresholdInCurrentConfiguration.getThresholdYellow(), thresholdInNextConfiguration.getThresholdYellow(),
				daysSinceIntervalStart, intervalLengthInDays);
		Double computedThresholdRed = computeLinearThresholdValue(thresholdInCurrentConfiguration.getThresholdRed(),
				thresholdInNextConfiguration.getThresholdRed(), daysSinceIntervalStart, intervalLengthInDays);

		return new EvaluatedMetricThreshold(thresholdInCurrentConfiguration, evaluationDate, computedThresholdYellow,
				computedThresholdRed);
	}

	/** Always returns a new {@link EvaluatedMetricThreshold} with exactly the same threshold values. */
	protected static EvaluatedMetricThreshold createConstantThreshold(MetricThreshold threshold, Date evaluationDate) {
		return new EvaluatedMetricThreshold(threshold, evaluationDate, threshold.getThresholdYellow(),
				threshold.getThresholdRed());
	}

	/**
	 * Computes a linear threshold value at a point in time that is inside an interval where a threshold value changes
	 * continuously.
	 *
	 * @param rawThresholdAtIntervalBegin
	 *            the threshold value at the left border of the interval (where <code>daysSinceIntervalStart</code>
	 *            == 0)
	 * @param rawThresholdAtIntervalEnd
	 *            the threshold value at the end date of the interval
	 * @param daysSinceIntervalStart
	 *            the number of days between the date for which the threshold is requested (evaluation date) and the
	 *            begin date of the interval
	 * @param intervalLengthInDays
	 *            the interval length in days
	 * @return the linearly interpolated threshold of the current date, or the left interval value if the right one is
	 *         <code>null</code>
	 */
	protected static Double computeLinearThresholdValue(Double rawThresholdAtIntervalBegin,
			Double rawThresholdAtIntervalEnd, int daysSinceIntervalStart, int intervalLengthInDays) {
		// With no begin value there is nothing to interpolate, so the threshold stays undefined
		// even if an end value exists.
		if (rawThresholdAtIntervalBegin == null) {
			return null;
		}

		// A missing end value keeps the begin value constant across the interval.
		if (rawThresholdAtIntervalEnd == null) {
			return rawThresholdAtIntervalBegin;
		}

		if (daysSinceIntervalStart < 0) {
			// After an assertion failure the begin value is returned, for when assertions do not
			// abort.
			CCSMAssert.fail("daysSinceIntervalStart (with value " + daysSinceIntervalStart + ") is negative!");
			return rawThresholdAtIntervalBegin;
		}

		if (intervalLengthInDays < 0) {
			CCSMAssert.fail("Negative interval length");
			return rawThresholdAtIntervalBegin;
		}

		// A zero-length interval would divide by zero in the slope below.
		if (intervalLengthInDays == 0) {
			return rawThresholdAtIntervalBegin;
		}

		// Dates at or past the end, allowed for the last interval, are clamped to the end value
		// instead of extrapolated.
		if (daysSinceIntervalStart >= intervalLengthInDays) {
			return rawThresholdAtIntervalEnd;
		}

		// For example, begin 10, end 20, length 10 days and day 3 gives slope 1.0 and a value of
		// 13.0.
		double slope = (rawThresholdAtIntervalEnd - rawThresholdAtIntervalBegin) / intervalLengthInDays;
		return rawThresholdAtIntervalBegin + daysSinceIntervalStart * slope;
	}
}
