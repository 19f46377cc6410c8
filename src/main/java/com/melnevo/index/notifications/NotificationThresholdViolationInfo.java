package com.melnevo.index.notifications;

/** The result of checking a metric value against a notification threshold. */
public class NotificationThresholdViolationInfo {

	/** The metric. */
	private final String metricName;

	/** The path whose value was checked. */
	private final String uniformPath;

	/** The value, or {@code null} if there is none. */
	private final Double value;

	/** The threshold. */
	private final double threshold;

	/** The kind of threshold. */
	private final ENotificationThresholdType thresholdType;

	/** Whether the value violates the threshold. */
	private final boolean violated;

	/** Constructor. */
	public NotificationThresholdViolationInfo(String metricName, String uniformPath, Double value, double threshold,
			ENotificationThresholdType thresholdType, boolean violated) {
		this.metricName = metricName;
		this.uniformPath = uniformPath;
		this.value = value;
		this.threshold = threshold;
		this.thresholdType = thresholdType;
		this.violated = violated;
	}

	/** Returns whether the value violates the threshold. */
	public boolean isViolated() {
		return violated;
	}

	@Override
	public String toString() {
		// A missing value prints as "null". The type is printed in lower case, as in "(red
		// threshold 0.25)". The threshold type must not be null here.
		return "Metric " + metricName + " on " + uniformPath + " is " + value + " ("
				+ thresholdType.name().toLowerCase() + " threshold " + threshold + ")";
	}
}
