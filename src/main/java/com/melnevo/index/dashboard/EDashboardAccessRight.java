package com.melnevo.index.dashboard;

/** The rights an access entry grants on a dashboard. */
public enum EDashboardAccessRight {

	/** May view the dashboard. */
	READ,

	/** May view and change the dashboard. */
	READ_WRITE;

	/** Returns whether this right includes the other one (read-write includes read). */
	public boolean includes(EDashboardAccessRight other) {
		// READ_WRITE includes both rights; READ includes only READ.
		return this == READ_WRITE || other == READ;
	}
}
