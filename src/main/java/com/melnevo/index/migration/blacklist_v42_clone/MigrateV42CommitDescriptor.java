package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/** Migration-local copy of a commit descriptor (branch and timestamp) in the layout of version 42. */
public class MigrateV42CommitDescriptor implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The branch. */
	protected String branchName;

	/** The timestamp. */
	protected long timestamp;
}
