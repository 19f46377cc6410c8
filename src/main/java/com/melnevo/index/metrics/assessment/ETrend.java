package com.melnevo.index.metrics.assessment;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The direction in which a metric value changed compared to the value it is compared with (e.g. at the baseline of a
 * report); the amount of the change is kept as formatted text beside it (see {@link MetricAssessment#getTrendDelta()}).
 */
@ExportToTypeScript
public enum ETrend {

	/** The value increased. */
	UP,

	/** The value decreased. */
	DOWN,

	/** The value did not change. */
	CONSTANT;

	/** Returns the trend of the change from the old to the new value. */
	public static ETrend of(double oldValue, double newValue) {
		// Double.compare orders NaN above every value and -0.0 below 0.0, so of(0.0, -0.0) is DOWN
		// and of(1, NaN) is UP.
		int comparison = Double.compare(newValue, oldValue);
		if (comparison > 0) {
			return UP;
		}
		if (comparison < 0) {
			return DOWN;
		}
		return CONSTANT;
	}
}
