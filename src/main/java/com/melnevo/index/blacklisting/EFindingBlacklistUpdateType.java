package com.melnevo.index.blacklisting;

/** Whether a {@link FindingBlacklistEvent} adds a finding to the blacklist or removes it from there. */
public enum EFindingBlacklistUpdateType {

	/** The finding was blacklisted. */
	ADD,

	/** The finding was removed from the blacklist. */
	REMOVE
}
