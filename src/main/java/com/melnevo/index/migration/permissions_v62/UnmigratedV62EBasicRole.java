package com.melnevo.index.migration.permissions_v62;

/** Migration-local copy of the roles on basic permission scopes in version 62. */
public enum UnmigratedV62EBasicRole {

	/** None. */
	NONE,

	/** Viewer. */
	VIEWER,

	/** Editor. */
	EDITOR,

	/** Owner. */
	OWNER
}
