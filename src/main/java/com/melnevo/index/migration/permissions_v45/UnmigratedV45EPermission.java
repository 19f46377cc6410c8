package com.melnevo.index.migration.permissions_v45;

/** Migration-local copy of the permissions of version 45 (before roles). */
public enum UnmigratedV45EPermission {

	/** View. */
	VIEW,

	/** Edit. */
	EDIT,

	/** Administer. */
	ADMINISTER
}
