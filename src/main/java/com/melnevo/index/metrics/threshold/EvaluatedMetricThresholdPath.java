package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes the values of a metric threshold at multiple points of time, over a large time interval.
 */
@ExportToTypeScript
public class EvaluatedMetricThresholdPath implements Serializable {

	/**
	 * Jackson annotations expose the fields under fixed names; renaming a property changes the
	 * serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * If <p>
	 * - the first or the last interval is a single interval without date information (see
	 * {@link MetricThresholdConfigurationInterval#isSingleIntervalWithoutDate()}), or
	 * <p>
	 * - a configuration entry start date is not specified,
	 * <p>
	 * this number of days is used for the "start date/end date" at the corresponding interval borders.
	 */
	protected static final int DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE = 90;

	/**
	 * Within each interval, a separate metric threshold is evaluated at multiple "date points", which are
	 * (approximately) evenly distributed across the interval. This number is the number of days between these
	 * consecutive date points.
	 */
	protected static final int DEFAULT_DAYS_BETWEEN_DATA_POINTS = 7;

	/** The maximum number of data points in each interval. */
	protected static final int MAX_DATA_POINTS_IN_INTERVAL = 26;

	@JsonProperty("thresholdConfigurationName")
	private final String thresholdConfigurationName;

	@JsonProperty("thresholdGroupName")
	private final String thresholdGroupName;

	@JsonProperty("thresholdDisplayName")
	private final String thresholdDisplayName;

	@JsonProperty("assessmentSpecification")
	private final EAssessmentSpecification assessmentSpecification;

	@JsonProperty("yellowThresholdPoints")
	private List<MetricThresholdTimePoint> yellowThresholdPoints;

	@JsonProperty("redThresholdPoints")
	private List<MetricThresholdTimePoint> redThresholdPoints;

	/**
	 * Creates an evaluated threshold based on a list of {@link EvaluatedMetricThreshold}s. At least one threshold must
	 * be passed.
	 */
	EvaluatedMetricThresholdPath(String thresholdConfigurationName, String thresholdGroupName,
			String thresholdDisplayName, EvaluatedMetricThreshold... metricThresholds) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.thresholdGroupName = thresholdGroupName;
		this.thresholdDisplayName = thresholdDisplayName;

		// Checked after the names are set, but before the first threshold is read for the
		// assessment specification.
		if (metricThresholds.length < 1) {
			throw new IllegalArgumentException("At least one evaluated threshold must be provided");
		}
		// All thresholds are assumed to share one assessment specification; only the first is
		// consulted.
		this.assessmentSpecification = metricThresholds[0].getAssessmentSpecification();

		initializeDataPoints(metricThresholds);
	}

	/** Extracts the yellow and red points from the given {@link EvaluatedMetricThreshold}s. */
	private void initializeDataPoints(EvaluatedMetricThreshold... metricThresholds) {
		CCSMAssert.isTrue(metricThresholds.length > 0, "No thresholds exist");

		yellowThresholdPoints = new ArrayList<>();
		redThresholdPoints = new ArrayList<>();

		for (EvaluatedMetricThreshold currentThreshold : metricThresholds) {
			// Yellow and red are collected independently, so the two lists can differ in length
			// and keep their own dates.
			if (currentThreshold.getThresholdYellow() != null) {
				yellowThresholdPoints.add(new MetricThresholdTimePoint(currentThreshold.getEvaluationDate(),
						currentThreshold.getThresholdYellow()));
			}
			if (currentThreshold.getThresholdRed() != null) {
				redThresholdPoints.add(new MetricThresholdTimePoint(currentThreshold.getEvaluationDate(),
						currentThreshold.getThresholdRed()));
			}
		}
	}

	/**
	 * Constructs a threshold path (with its time history) between <code>firstThresholdPointDate</code> and
	 * <code>lastThresholdPointDate</code>.
	 * 
	 * @param thresholdConfigurationName
	 *            The name of the threshold configuration.
	 * @param thresholdGroupName
	 *            The name of the threshold group within the configuration.
	 * @param thresholdDisplayName
	 *            The name of the threshold that is configured in this threshold group.
	 * @param evaluationDate
	 *            The date for which the configurations are evaluated.
	 * @param firstThresholdPointDate
	 *            The start of the timespan to compute the thresholds on.
	 * @param lastThresholdPointDate
	 *            The end of the timespan to compute the thresholds on.
	 * @param storageInfo
	 *            The Storage info to read the thresholds from.
	 */
	public static EvaluatedMetricThresholdPath createWithinRange(String thresholdConfigurationName,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate, Date firstThresholdPointDate,
			Date lastThresholdPointDate, IStorageInfo storageInfo)
			throws MetricThresholdConfigurationException, StorageException {
		// Asserts first <= evaluation <= last before any storage access.
		checkDateRange(evaluationDate, firstThresholdPointDate, lastThresholdPointDate);

		EvaluatedMetricThreshold[] evaluatedThresholdPathOfFullTimeRange = evaluateThresholds(
				thresholdConfigurationName, thresholdGroupName, thresholdDisplayName, evaluationDate, storageInfo);

		// The framing thresholds are evaluated directly at the range borders, independent of the
		// sampled path points.
		Optional<EvaluatedMetricThreshold> firstRelevantThreshold = ProjectThresholdConfigurationUtils
				.evaluateThreshold(thresholdConfigurationName, storageInfo, thresholdGroupName, thresholdDisplayName,
						firstThresholdPointDate);
		Optional<EvaluatedMetricThreshold> lastRelevantThreshold = ProjectThresholdConfigurationUtils
				.evaluateThreshold(thresholdConfigurationName, storageInfo, thresholdGroupName, thresholdDisplayName,
						lastThresholdPointDate);

		List<EvaluatedMetricThreshold> evaluatedThresholds = filterEvaluatedThresholdsInDateRange(
				firstThresholdPointDate, lastThresholdPointDate, evaluatedThresholdPathOfFullTimeRange,
				firstRelevantThreshold, lastRelevantThreshold);

		// If neither framing threshold exists and no path point is in range, the list is empty and
		// the constructor throws IllegalArgumentException.
		return new EvaluatedMetricThresholdPath(thresholdConfigurationName, thresholdGroupName, thresholdDisplayName,
				evaluatedThresholds.toArray(new EvaluatedMetricThreshold[evaluatedThresholds.size()]));
	}

	/**
	 * Selects the thresholds whose evaluation date lies strictly within the given range, framed by the first and last
	 * relevant thresholds if present.
	 */
	protected static List<EvaluatedMetricThreshold> filterEvaluatedThresholdsInDateRange(Date firstThresholdPointDate,
			Date lastThresholdPointDate, EvaluatedMetricThreshold[] evaluatedThresholdPath,
			Optional<EvaluatedMetricThreshold> firstRelevantThreshold,
			Optional<EvaluatedMetricThreshold> lastRelevantThreshold) {
		List<EvaluatedMetricThreshold> evaluatedThresholds = new ArrayList<>();
		// The result is ordered as first relevant threshold, the in-range path points by date,
		// then last relevant threshold. The strict comparison in isThresholdInDateRange keeps path
		// points that fall exactly on a border from duplicating these framing entries.
		if (firstRelevantThreshold.isPresent()) {
			evaluatedThresholds.add(firstRelevantThreshold.get());
		}
		for (EvaluatedMetricThreshold threshold : evaluatedThresholdPath) {
			if (isThresholdInDateRange(threshold, firstThresholdPointDate, lastThresholdPointDate)) {
				evaluatedThresholds.add(threshold);
			}
		}
		if (lastRelevantThreshold.isPresent()) {
			evaluatedThresholds.add(lastRelevantThreshold.get());
		}
		return evaluatedThresholds;
	}

	private static boolean isThresholdInDateRange(EvaluatedMetricThreshold threshold, Date firstThresholdPointDate,
			Date lastThresholdPointDate) {
		// Both bounds are exclusive: a threshold evaluated exactly on the first or last date is
		// not taken from the path.
		return firstThresholdPointDate.before(threshold.getEvaluationDate())
				&& lastThresholdPointDate.after(threshold.getEvaluationDate());
	}

	/**
	 * Asserts that <code>evaluationDate</code> is contained in the range between <code>start</code> and
	 * <code>end</code>.
	 */
	private static void checkDateRange(Date evaluationDate, Date firstThresholdPointDate, Date lastThresholdPointDate) {
		CCSMAssert.isFalse(lastThresholdPointDate.before(firstThresholdPointDate),
				"last threshold date before first threshold date");
		CCSMAssert.isFalse(evaluationDate.before(firstThresholdPointDate),
				"evaluation date before first threshold date");
		CCSMAssert.isFalse(evaluationDate.after(lastThresholdPointDate),
				"evaluation date after last threshold date");
	}

	/**
	 * Evaluates all thresholds of the given name over all configuration intervals of the given threshold
	 * configuration stored for the given {@link IStorageInfo storage info}.
	 *
	 * @param thresholdConfigurationName
	 *            the name of the threshold configuration
	 * @param thresholdGroupName
	 *            the name of the metric threshold group
	 * @param thresholdDisplayName
	 *            the name of the metric threshold to evaluate
	 * @param evaluationDate
	 *            the date for which the thresholds will be evaluated
	 * @param storageInfo
	 *            the storage info of the project
	 */
	private static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdConfigurationName,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate, IStorageInfo storageInfo)
			throws MetricThresholdConfigurationException, StorageException {
		DatedMetricThresholdConfigurations datedConfigurations = ProjectThresholdConfigurationUtils
				.getDatedThresholdConfigurations(storageInfo, thresholdConfigurationName, evaluationDate);

		List<MetricThresholdConfigurationInterval> configurationIntervals = datedConfigurations.getAllIntervals();

		return evaluateThresholds(thresholdDisplayName, thresholdGroupName, evaluationDate, configurationIntervals);
	}

	/**
	 * Computes a list of evaluated thresholds of the given name for each interval of the given list of configuration
	 * intervals.
	 *
	 * @param thresholdDisplayName
	 *            the name of the metric threshold to evaluate
	 * @param thresholdGroupName
	 *            the name of the metric threshold group
	 * @param evaluationDate
	 *            the current date
	 * @param configurationIntervals
	 *            list of instances of {@link MetricThresholdConfigurationInterval}
	 */
	private static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdDisplayName, String thresholdGroupName,
			Date evaluationDate, List<MetricThresholdConfigurationInterval> configurationIntervals)
			throws MetricThresholdConfigurationException {
		return evaluateThresholds(thresholdDisplayName, thresholdGroupName, evaluationDate, configurationIntervals,
				IThresholdComputationLogic.createDefault());
	}

	/**
	 * Variant of {@link #evaluateThresholds(String, String, Date, List)} with a custom
	 * {@link IThresholdComputationLogic} parameter.
	 */
	protected static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdDisplayName,
			String thresholdGroupName, Date evaluationDate,
			List<MetricThresholdConfigurationInterval> configurationIntervals,
			IThresholdComputationLogic computationLogic) throws MetricThresholdConfigurationException {
		List<EvaluatedMetricThreshold> evaluatedThresholds = new ArrayList<>();
		for (MetricThresholdConfigurationInterval currentInterval : configurationIntervals) {
			evaluateThresholdsInInterval(thresholdDisplayName, thresholdGroupName, evaluationDate, evaluatedThresholds,
					currentInterval, computationLogic);
		}

		// Points stay in interval order, then date order within each interval, as
		// configurationIntervals and the date points are traversed.
		return evaluatedThresholds.toArray(new EvaluatedMetricThreshold[evaluatedThresholds.size()]);
	}

	/**
	 * Evaluates the threshold at multiple selected time points (as in
	 * {@link #getDatePointsInTimespan(Date, Date, int, boolean)}) within an interval.
	 */
	protected static void evaluateThresholdsInInterval(String thresholdDisplayName, String thresholdGroupName,
			Date evaluationDate, List<EvaluatedMetricThreshold> evaluatedThresholds,
			MetricThresholdConfigurationInterval interval, IThresholdComputationLogic computationLogic)
			throws MetricThresholdConfigurationException {
		Date intervalStartDate = getIntervalStartDate(interval, evaluationDate);
		Date intervalEndDate = getIntervalEndDate(interval, evaluationDate);

		// Start and end come from separate rules, so they are checked against each other before
		// sampling.
		CCSMAssert.isFalse(intervalStartDate.after(intervalEndDate), "Interval start date after end date");

		// Only the last interval includes its end date. For other intervals the end date is the
		// next interval's start and is sampled there, so it is not emitted twice.
		List<Date> datePointsInTimespan = getDatePointsInTimespan(intervalStartDate, intervalEndDate,
				getDaysBetweenDataPoints(intervalStartDate, intervalEndDate), interval.isLastInterval());

		for (Date date : datePointsInTimespan) {
			Optional<EvaluatedMetricThreshold> evaluatedThresholdAtDate = interval.evaluateThreshold(
					thresholdDisplayName, thresholdGroupName, date, computationLogic);
			// Dates at which the interval yields no threshold are skipped silently.
			if (evaluatedThresholdAtDate.isPresent()) {
				evaluatedThresholds.add(evaluatedThresholdAtDate.get());
			}
		}
	}

	/**
	 * Computes the number of days between consecutive data points within an interval.
	 */
	protected static int getDaysBetweenDataPoints(Date intervalStartDate, Date intervalEndDate) {
		int intervalLength = (int) DateUtils.diffDays(intervalStartDate, intervalEndDate);

		// Zero or one day, or a negative difference, yields a spacing of 1. This keeps the result
		// positive, which getDatePointsInTimespan asserts.
		if (intervalLength <= 1) {
			return 1;
		}

		// Counts the data points the default 7-day spacing would need, rounding up: a 100-day
		// interval gives 100 / 7 = 14 plus 1 for the remainder, so 15 points.
		int numberOfDatapointsWithDefaultDistance = intervalLength / DEFAULT_DAYS_BETWEEN_DATA_POINTS;
		if (intervalLength % DEFAULT_DAYS_BETWEEN_DATA_POINTS > 0) {
			numberOfDatapointsWithDefaultDistance++;
		}
		// Below the cap of 26 points the default spacing is kept. From 176 days on (26 points at 7
		// days each), the spacing is widened instead.
		if (numberOfDatapointsWithDefaultDistance < MAX_DATA_POINTS_IN_INTERVAL) {
			return DEFAULT_DAYS_BETWEEN_DATA_POINTS;
		}

		// spread the maximum number of data points over the interval, rounding the distance up
		int computedDistance = intervalLength / MAX_DATA_POINTS_IN_INTERVAL;
		if (intervalLength % MAX_DATA_POINTS_IN_INTERVAL > 0) {
			computedDistance++;
		}

		return computedDistance;
	}

	/** Determines the start date of an interval. */
	protected static Date getIntervalStartDate(MetricThresholdConfigurationInterval interval, Date evaluationDate) {
		// A single interval without a date spans 90 days on each side of the evaluation date.
		if (interval.isSingleIntervalWithoutDate()) {
			return DateUtils.subtractDaysFromDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		}

		// The first interval has no start of its own, so it begins 90 days before its end. If the
		// evaluation date lies before that end, it begins 90 days before the evaluation date
		// instead, so the evaluation date falls inside the range.
		if (interval.isFirstInterval()) {
			Date intervalEndDate = getIntervalEndDate(interval, evaluationDate);
			if (evaluationDate.before(intervalEndDate)) {
				return DateUtils.subtractDaysFromDate(evaluationDate,
						DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
			}
			return DateUtils.subtractDaysFromDate(intervalEndDate,
					DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		}

		// Every interval that is neither single nor first must have a dated current entry; its
		// start date is the interval start.
		CCSMAssert.isTrue(interval.getCurrentConfigurationEntry().getStartDate().isPresent(),
				"Start date of current entry not present");
		return interval.getCurrentConfigurationEntry().getStartDate().get();
	}

	/** Determines the end date of an interval. */
	protected static Date getIntervalEndDate(MetricThresholdConfigurationInterval interval, Date evaluationDate) {
		if (interval.isSingleIntervalWithoutDate()) {
			return DateUtils.addDaysToDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		}

		CCSMAssert.isTrue(interval.getNextConfigurationEntry().getStartDate().isPresent(),
				"Start date of next entry not present and this is not a single interval");

		Date intervalEndDate = interval.getNextConfigurationEntry().getStartDate().get();
		// For the last interval, an evaluation date past the next entry's start pushes the end 90
		// days beyond the evaluation date, so the path also covers dates after the final
		// configuration change.
		if (interval.isLastInterval() && evaluationDate.after(intervalEndDate)) {
			return DateUtils.addDaysToDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		}

		return intervalEndDate;
	}

	/**
	 * Builds a list of evenly distributed dates within a time range, starting with <code>startDate</code>.
	 * <p>
	 * Note that the <code>endDate</code> is only included if <code>includeEndDate</code> is set to true.
	 */
	protected static List<Date> getDatePointsInTimespan(Date startDate, Date endDate, int daysBetweenDatePoints,
			boolean includeEndDate) {
		CCSMAssert.isNotNull(startDate);
		CCSMAssert.isNotNull(endDate);
		CCSMAssert.isFalse(startDate.after(endDate), "startDate is after endDate");
		CCSMAssert.isTrue(daysBetweenDatePoints > 0, "daysBetweenDatePoints must be > 0");

		List<Date> result = new ArrayList<>();
		result.add(startDate);

		Date currentDate = startDate;
		// Points are generated strictly before endDate, so a point that lands exactly on endDate
		// is only added through includeEndDate, never twice.
		while (true) {
			currentDate = DateUtils.addDaysToDate(currentDate, daysBetweenDatePoints);
			if (currentDate.before(endDate)) {
				result.add(currentDate);
			} else {
				// the end date itself can be only checked after the loop, to insert the computed date points in the
				// correct order.
				break;
			}
		}

		if (includeEndDate) {
			result.add(endDate);
		}

		return result;
	}

	/**
	 * Get all yellow (passed) threshold points. If for a threshold configuration no yellow threshold is defined this
	 * list will be empty.
	 */
	public List<MetricThresholdTimePoint> getYellowThresholdPoints() {
		return yellowThresholdPoints;
	}

	/**
	 * Get all red (failed) threshold points. If for a threshold configuration no red threshold is defined this list
	 * will be empty.
	 */
	public List<MetricThresholdTimePoint> getRedThresholdPoints() {
		return redThresholdPoints;
	}

	/**
	 * Returns the {@link EAssessmentSpecification} of the evaluated thresholds, taken from the first evaluated
	 * threshold this path was created from.
	 */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	public String getThresholdGroupName() {
		return thresholdGroupName;
	}

	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}
}
