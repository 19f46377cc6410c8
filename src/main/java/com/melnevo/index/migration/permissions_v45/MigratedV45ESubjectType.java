package com.melnevo.index.migration.permissions_v45;

/** Migration-local copy of the kinds of subjects roles are assigned to, as of version 45. */
public enum MigratedV45ESubjectType {

	/** User. */
	USER,

	/** Group. */
	GROUP
}
