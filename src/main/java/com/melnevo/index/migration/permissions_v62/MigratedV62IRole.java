package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;

/** Migration-local copy of a role as written since version 62. */
public interface MigratedV62IRole extends Serializable {

	/** Returns the name shown to users. */
	String getReadableName();
}
