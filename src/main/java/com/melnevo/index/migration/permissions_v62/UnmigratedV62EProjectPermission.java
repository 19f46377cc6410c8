package com.melnevo.index.migration.permissions_v62;

/** Migration-local copy of the project permissions in version 62. */
public enum UnmigratedV62EProjectPermission {

	/** View project. */
	VIEW_PROJECT,

	/** Edit project. */
	EDIT_PROJECT,

	/** Delete project. */
	DELETE_PROJECT,

	/** Upload external data. */
	UPLOAD_EXTERNAL_DATA,

	/** Edit tasks. */
	EDIT_TASKS,

	/** Edit blacklist. */
	EDIT_BLACKLIST,

	/** Edit roles. */
	EDIT_ROLES
}
