package com.melnevo.index.backup;

/**
 * A backup found in a backup location: its identifier (file path or object key) and the time it was last modified.
 * Backups are ordered by that time, oldest first.
 */
public class BackupInfo implements Comparable<BackupInfo> {

	/** The identifier of the backup, e.g. its file path or object key. */
	private final String backupIdentifier;

	/** The time of the last modification in milliseconds. */
	private final long lastModified;

	/** Constructor. */
	public BackupInfo(String backupIdentifier, long lastModified) {
		this.backupIdentifier = backupIdentifier;
		this.lastModified = lastModified;
	}

	/** Returns the identifier of the backup, e.g. its file path or object key. */
	public String getBackupIdentifier() {
		return backupIdentifier;
	}

	/** Returns the time of the last modification in milliseconds. */
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public int compareTo(BackupInfo other) {
		// Backups are ordered by modification time and then by identifier. Two backups with equal
		// times still compare as different, so the sort order is deterministic.
		int result = Long.compare(lastModified, other.lastModified);
		if (result != 0) {
			return result;
		}
		return backupIdentifier.compareTo(other.backupIdentifier);
	}

	@Override
	public String toString() {
		return backupIdentifier;
	}
}
