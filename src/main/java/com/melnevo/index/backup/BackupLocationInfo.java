package com.melnevo.index.backup;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.index.run.InstanceConfiguration;

/**
 * The location of one backup, resolved from a configured storage location at a point in time: the
 * {@value AutoBackupOptionBase#TIMESTAMP_PLACEHOLDER} placeholder in the location is replaced by that time. The parts
 * before and after the placeholder identify the other backups written to the same location.
 */
public class BackupLocationInfo {

	/** Format of the time stamp that replaces the placeholder. */
	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

	/** The configured storage location, possibly with the placeholder. */
	private final String storageLocation;

	/** The time the placeholder stands for. */
	private final ZonedDateTime time;

	/**
	 * Constructor. The instance configuration is taken for locations that depend on the instance; the locations here
	 * are given in full by the storage location.
	 */
	public BackupLocationInfo(InstanceConfiguration instanceConfiguration, String storageLocation,
			ZonedDateTime time) {
		this.storageLocation = storageLocation;
		this.time = time;
	}

	/** Returns the URI or path the backup is written to. */
	public String getOutputUri() {
		// Every occurrence of the placeholder is replaced. Example: "/b/x-%t.zip" becomes "/b/x-",
		// then a 19-character stamp, then ".zip".
		return storageLocation.replace(AutoBackupOptionBase.TIMESTAMP_PLACEHOLDER, TIMESTAMP_FORMAT.format(time));
	}

	/** Returns the part of the location before the time stamp, shared by all backups of this location. */
	public String getBackupIdentifierPrefix() {
		// Without a placeholder, the whole location is returned as the prefix.
		int placeholder = storageLocation.indexOf(AutoBackupOptionBase.TIMESTAMP_PLACEHOLDER);
		if (placeholder < 0) {
			return storageLocation;
		}
		return storageLocation.substring(0, placeholder);
	}

	/** Returns the part of the location after the time stamp, shared by all backups of this location. */
	private String getBackupIdentifierSuffix() {
		// Only the first placeholder counts. Validation allows just one, and only in the file
		// name.
		int placeholder = storageLocation.indexOf(AutoBackupOptionBase.TIMESTAMP_PLACEHOLDER);
		if (placeholder < 0) {
			return "";
		}
		return storageLocation.substring(placeholder + AutoBackupOptionBase.TIMESTAMP_PLACEHOLDER.length());
	}

	/** Returns whether the backup ends like the backups of this location (and not like those of another instance). */
	public boolean hasSameSuffixAsCurrentMelnevoInstance(BackupInfo backupInfo) {
		// A location without a placeholder has an empty suffix, so every identifier matches.
		return backupInfo.getBackupIdentifier().endsWith(getBackupIdentifierSuffix());
	}

	@Override
	public String toString() {
		// Log messages show the resolved location, not the pattern.
		return getOutputUri();
	}
}
