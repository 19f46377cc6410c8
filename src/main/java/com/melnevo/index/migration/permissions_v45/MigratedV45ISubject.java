package com.melnevo.index.migration.permissions_v45;

import java.io.Serializable;

/** Migration-local copy of a subject (user or group) roles are assigned to, as of version 45. */
public interface MigratedV45ISubject extends Serializable {

	/** Returns the name. */
	String getName();
}
