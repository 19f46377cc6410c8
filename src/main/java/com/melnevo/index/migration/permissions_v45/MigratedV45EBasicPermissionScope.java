package com.melnevo.index.migration.permissions_v45;

/** Migration-local copy of the scopes of basic permissions, as of version 45. */
public enum MigratedV45EBasicPermissionScope {

	/** Users. */
	USERS,

	/** Groups. */
	GROUPS,

	/** Analysis profiles. */
	ANALYSIS_PROFILES,

	/** Metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS,

	/** External tool accounts. */
	EXTERNAL_TOOL_ACCOUNTS
}
