package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Linear variant of the threshold computation logic.
 */
class LinearThresholdComputationLogic implements IThresholdComputationLogic {

	/**
	 * Before the merge point no interpolation happens, so the configured yellow and red values
	 * apply as they are.
	 */
	@Override
	public EvaluatedMetricThreshold createThresholdInFirstInterval(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	/**
	 * With a single configured threshold there is no next value to interpolate towards, so the
	 * result stays constant across the interval.
	 */
	@Override
	public EvaluatedMetricThreshold createThresholdInOnlyInterval(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	/**
	 * A threshold that exists only at the interval begin is a single point in time, so the
	 * configured value is used directly.
	 */
	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold threshold,
			Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	/**
	 * A zero-length marker interval has no span to interpolate over, so the configured value is
	 * returned unchanged.
	 */
	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold threshold,
			Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdInInterval(MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration, boolean isLastInterval, Date intervalStartDate,
			Date intervalEndDate, Date evaluationDate) {
		// Start equal to end is allowed; it gives an interval length of zero days, and the helper
		// then returns the begin value.
		CCSMAssert.isFalse(intervalStartDate.after(intervalEndDate), "interval start after end date");

		CCSMAssert.isFalse(evaluationDate.before(intervalStartDate), "evaluation date before interval start");

		// Only the last interval accepts evaluation dates past its end; the helper clamps those
		// dates to the end value.
		CCSMAssert.isTrue(isLastInterval || !evaluationDate.after(intervalEndDate),
				"evaluation date after interval end");

		// The caller must pass the current threshold again as the next one when no later
		// configuration exists; null is rejected here.
		CCSMAssert.isNotNull(thresholdInCurrentConfiguration);
		CCSMAssert.isNotNull(thresholdInNextConfiguration);

		// Both differences are whole days taken from the interval start, so times within a day do
		// not move the interpolated value.
		int intervalLengthInDays = (int) DateUtils.diff(intervalStartDate, intervalEndDate, TimeUnit.DAYS);
		int daysSinceIntervalStart = (int) DateUtils.diff(intervalStartDate, evaluationDate, TimeUnit.DAYS);

		// Yellow and red are interpolated independently, and each can be null on its own.
		Double computedThresholdYellow = computeLinearThresholdValue(
				thresholdInCurrentConfiguration.getThresholdYellow(), thresholdInNextConfiguration.getThresholdYellow(),
				daysSinceIntervalStart, intervalLengthInDays);
		Double computedThresholdRed = computeLinearThresholdValue(thresholdInCurrentConfiguration.getThresholdRed(),
				thresholdInNextConfiguration.getThresholdRed(), daysSinceIntervalStart, intervalLengthInDays);

		// The current configuration's threshold is kept as the source, even when the values come
		// from blending it with the next one.
		return new EvaluatedMetricThreshold(thresholdInCurrentConfiguration, evaluationDate, computedThresholdYellow,
				computedThresholdRed);
	}

	/**
	 * Returns a threshold that only consists of the given threshold's values.
	 * 
	 * @param threshold      the threshold
	 * @param evaluationDate the date where the threshold should be evaluated
	 * @return the constant threshold
	 */
	protected static EvaluatedMetricThreshold createConstantThreshold(MetricThreshold threshold, Date evaluationDate) {
		// The evaluation date is stored on the result, but it does not change the values.
		return new EvaluatedMetricThreshold(threshold, evaluationDate, threshold.getThresholdYellow(),
				threshold.getThresholdRed());
	}

	/**
	 * Returns a point on a line where <code>(0, rawThresholdAtIntervalBegin)</code>
	 * and <code>(intervalLengthInDays, rawThresholdAtIntervalEnd)</code> is on that
	 * line.
	 * <p>
	 * Example with <code>rawThresholdAtIntervalBegin = 5.0</code> and
	 * <code>rawThresholdAtIntervalEnd = 7.0</code>.
	 * 
	 * <pre>
	 *                 (intervalLengthInDays, rawThresholdAtIntervalEnd = 7.0)
	 *                X
	 *               X                  X
	 *              X     X
	 *             X           X
	 *(0, rawThresholdAtIntervalBegin = 5.0)   X
	 * </pre>
	 * 
	 * @param rawThresholdAtIntervalBegin the threshold at the beginning
	 * @param rawThresholdAtIntervalEnd   the threshold at the end
	 * @param daysSinceIntervalStart      the current value defining how much the
	 *                                    threshold should fall/rise from the
	 *                                    beginning to the end of an interval
	 * @param intervalLengthInDays        the length between the beginning at
	 *                                    <code>intervalBegin</code> and the end at
	 *                                    <code>intervalEnd</code> as value on the
	 *                                    x-axis on which the threshold falls/rises
	 *                                    from <code>intervalBegin</code> to
	 *                                    <code>intervalEnd</code>
	 * @return the corrected threshold, <code>null</code> if
	 *         <code>rawThresholdAtIntervalBegin</code> is <code>null</code>
	 */
	protected static Double computeLinearThresholdValue(Double rawThresholdAtIntervalBegin,
			Double rawThresholdAtIntervalEnd, int daysSinceIntervalStart, int intervalLengthInDays) {
		// A missing begin value wins over everything else, so a threshold that is set only in the
		// next configuration never appears partway through an interval.
		if (rawThresholdAtIntervalBegin == null) {
			// such interval does not have a threshold and thus does not have any evaluated
			// threshold
			return null;
		}

		// A missing end value turns the line into a constant at the begin value instead of causing
		// an unboxing failure.
		if (rawThresholdAtIntervalEnd == null) {
			// there is no upper bound. The already falling/raising line is now continued as
			// constant line.
			return rawThresholdAtIntervalBegin;
		}

		// If assertions do not throw, negative offsets fall back to the begin value rather than
		// extrapolating backwards.
		if (daysSinceIntervalStart < 0) {
			CCSMAssert.fail("daysSinceIntervalStart (with value " + daysSinceIntervalStart + ") is negative!");
			return rawThresholdAtIntervalBegin;
		}

		if (intervalLengthInDays < 0) {
			CCSMAssert.fail("Negative interval length");
			return rawThresholdAtIntervalBegin;
		}

		// This check comes before the clamp below, so a zero-length interval yields the begin
		// value even for later dates, and the division below never divides by zero.
		if (intervalLengthInDays == 0) {
			// in the case of a interval which consists of one single day the
			// algorithm should just return the value at the interval begin
			return rawThresholdAtIntervalBegin;
		}

		// Dates past the end, which are allowed only in the last interval, are clamped to the end
		// value rather than extrapolated.
		if (daysSinceIntervalStart >= intervalLengthInDays) {
			// the evaluation date is at or beyond the interval end, so the threshold at the
			// interval end applies
			return rawThresholdAtIntervalEnd;
		}

		// Example: begin 5.0, end 7.0, length 4 days gives a slope of 0.5 per day, so day 2
		// evaluates to 6.0.
		double slope = (rawThresholdAtIntervalEnd - rawThresholdAtIntervalBegin) / intervalLengthInDays;
		return rawThresholdAtIntervalBegin + daysSinceIntervalStart * slope;
	}

}
