package com.melnevo.index.backup;

/**
 * Versions of the layout of the entries (paths) in backup zip files, in ascending order. A backup without version
 * entry has the first layout.
 */
public enum EBackupZipFileVersion {

	/** The first layout of the entries. */
	FILE_VERSION_V1;

	/** The layout written by this build. */
	public static final EBackupZipFileVersion CURRENT_VERSION = FILE_VERSION_V1;
}
