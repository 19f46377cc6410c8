package com.melnevo.index.backup;

/** The state of a backup export or import. */
public enum EBackupStatus {

	/** The backup is running. */
	IN_PROGRESS,

	/** The backup finished without error. */
	SUCCESS,

	/** The backup failed. */
	FAILURE
}
