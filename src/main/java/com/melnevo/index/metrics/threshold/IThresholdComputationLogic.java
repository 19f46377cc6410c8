package com.melnevo.index.metrics.threshold;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;

/**
 * The logic for computing thresholds for different interval types.
 */
public interface IThresholdComputationLogic {

	/** Returns the default logic to use. */
	public static IThresholdComputationLogic createDefault() {
		// Every interval type goes through the linear logic; only createThresholdInInterval
		// interpolates, and all other types return the configured values unchanged.
		return new LinearThresholdComputationLogic();
	}

	/**
	 * Create a threshold in first interval (the one before a merge). This interval
	 * type only exists before a merge point if the merge point is <b>not</b> the
	 * beginning of the day of the first change.
	 * 
	 * @param threshold       the raw metric threshold
	 * @param evaluationDate  the date where the threshold should be evaluated
	 * @return the evaluated threshold at the given date
	 */
	public EvaluatedMetricThreshold createThresholdInFirstInterval(MetricThreshold threshold, Date evaluationDate);

	/**
	 * Create a threshold in the only interval. If the threshold configuration only
	 * defines a single threshold, the merge point is necessary to distinguish
	 * between the before-merge and the after-merge area. The single interval
	 * starts at the beginning of the day of the first change and ends at the end
	 * of the day of the last change.
	 * 
	 * @param threshold       the raw metric threshold
	 * @param evaluationDate  the date where the threshold should be evaluated
	 * @return the evaluated threshold at the given date
	 */
	public EvaluatedMetricThreshold createThresholdInOnlyInterval(MetricThreshold threshold, Date evaluationDate);

	/**
	 * Create a threshold that only exists at the start of its interval. Intervals
	 * which represent a single day (i.e. starting at 00:00 for <code>day</code> and
	 * ending at 23:59.999 on the same day) have a threshold ONLY at the beginning.
	 * I.e. that this threshold can be seen at the beginning of the interval, but
	 * only if the evaluation date matches this day (and the time matches 0:00). To
	 * the right, the subsequent interval is evaluated instead.
	 * 
	 * Additionally, this type of interval can occur at the end of a configuration,
	 * if the longest change is longer than the configuration's period. This partial
	 * configuration / interval ends at the beginning of the longest change (but is
	 * still later than the longest change merge point). Similar to the
	 * day-interval, this interval has a threshold only on this exact date (the
	 * beginning of the longest change), but exclusively. On any date outside of
	 * this long change, the subsequent interval is evaluated instead.
	 * 
	 * @param threshold      the raw metric threshold
	 * @param evaluationDate the date where the threshold should be evaluated
	 * @return the evaluated threshold at the given date
	 */
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold threshold,
			Date evaluationDate);

	/**
	 * Create a threshold that only exists at the end of its interval. (Marker-)
	 * timespans with zero length denote the end of the even longer timespans. The
	 * timespan starts at the last evaluation date. The next timespan is not
	 * evaluated.
	 * 
	 * @param threshold      the raw metric threshold
	 * @param evaluationDate the date where the threshold should be evaluated
	 * @return the evaluated threshold at the given date
	 */
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold threshold,
			Date evaluationDate);

	/**
	 * Creates a threshold in the interval. Intervals NOT at the beginning of the
	 * threshold configuration start at beginning of the SECOND day with a change
	 * and end at the end of the day with the next change. Iteration is performed
	 * over all intervals until the date is within the boundaries of an interval, at
	 * which point the algorithm returns the threshold that should apply at that
	 * date. In order to evaluate the exact threshold, the neighboring thresholds
	 * (the ones that are valid at the interval boundaries) are needed in
	 * <code>evaluatedBoundaryThresholds</code> - passed as
	 * <code>exactBoundaryThresholds</code> to the next iteration.
	 * 
	 * @param thresholdInCurrentConfiguration the current threshold from the
	 *                                        configuration, used if the config
	 *                                        offers no different value later in
	 *                                        the interval
	 * @param thresholdInNextConfiguration    the next threshold from the
	 *                                        configuration, used to create
	 *                                        linearly falling/raising limits in
	 *                                        the interval. If no threshold exists
	 *                                        in the next configuration
	 *                                        <code>thresholdInCurrentConfiguration</code>
	 *                                        is used again.
	 * @param isLastInterval                  Whether this is the last interval in
	 *                                        the configuration
	 * @param intervalStartDate               the start of the interval
	 * @param intervalEndDate                 the end of the interval
	 * @param evaluationDate                  the date where the threshold should be
	 *                                        evaluated
	 * @return the threshold to use for the given evaluation date
	 */
	public EvaluatedMetricThreshold createThresholdInInterval(MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration, boolean isLastInterval, Date intervalStartDate,
			Date intervalEndDate, Date evaluationDate);

}
