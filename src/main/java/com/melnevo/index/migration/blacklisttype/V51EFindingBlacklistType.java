package com.melnevo.index.migration.blacklisttype;

/** Migration-local copy of the kinds of blacklisting of a finding, as of version 51. */
public enum V51EFindingBlacklistType {

	/** The finding is wrong. */
	FALSE_POSITIVE,

	/** The finding is right but tolerated. */
	TOLERATION
}
