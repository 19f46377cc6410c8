package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;

/** Migration-local copy of a role of version 62. */
public interface UnmigratedV62IRole extends Serializable {

	/** Returns the name shown to users. */
	String getReadableName();
}
