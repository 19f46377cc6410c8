package com.melnevo.index.migration.permissions_v45;

/** Migration-local copy of the single role of a user group in version 45. */
public enum UnmigratedV45ERole {

	/** Admin. */
	ADMIN,

	/** Build. */
	BUILD,

	/** Developer. */
	DEVELOPER,

	/** Project lead. */
	PROJECT_LEAD,

	/** Project admin. */
	PROJECT_ADMIN,

	/** Viewer. */
	VIEWER
}
