package com.melnevo.index.notifications;

/** The kinds of thresholds of notification rules. */
public enum ENotificationThresholdType {

	/** A threshold on a numeric metric value. */
	VALUE,

	/** The red threshold of an assessment metric. */
	RED,

	/** The yellow threshold of an assessment metric. */
	YELLOW
}
