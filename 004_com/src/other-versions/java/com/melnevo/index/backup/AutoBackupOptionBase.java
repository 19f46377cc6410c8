package com.melnevo.index.backup;

import java.time.ZonedDateTime;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option to configure automatic backups.
 */
public abstract class AutoBackupOptionBase implements IOption {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Placeholder contained in the storage location pattern. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";
	/** Placeholder contained in the storage location pattern. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";
	/** Placeholder contained in the storage location pattern. */
	public static final String PORT_PLACEHOLDER = "%p";
	/** Placeholder contained in the storage location pattern. */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";
	/** Placeholder contained in the storage location pattern. */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/** Storage location option property name. */
	protected static final String STORAGE_LOCATION_PROPERTY = "storageLocation";

	/** Storage location description. */
	protected static final String STORAGE_LOCATION_DESCRIPTION = "Full path or URL to store the backup ZIP into. '"
			+ TIMESTAMP_PLACEHOLDER + "' is replaced by the current date/time stamp. '"
			+ HOSTNAME_PLACEHOLDER + "' is replaced by the name of the host machine. '"
			+ PORT_PLACEHOLDER + "' is replaced by the configured HTTPS or HTTP port. '"
			+ INSTANCE_NAME_PLACEHOLDER + "' is replaced by the instance name defined in the server configuration (melnevo.properties). '"
			+ URL_PREFIX_PLACEHOLDER + "' is replaced by the configured URL prefix.";

	/** The default backup location for Melnevo instances. */
	private static final String DEFAULT_BACKUP_LOCATION = "backup";

	/** The default location to store backups into. */
	protected String getStorageLocationDefaultValue() {
		// With the backup prefix this gives backup/melnevo-backup-%t.zip, where %t is filled in
		// at write time.
		return FileSystemUtils.concatenatePaths(DEFAULT_BACKUP_LOCATION,
				determineDefaultFilenamePrefix() + "-" + TIMESTAMP_PLACEHOLDER + ".zip");
	}

	/** The start of the default backup file name. */
	protected abstract String determineDefaultFilenamePrefix();

	/** Verifies that the backup ZIP storage location is not empty and valid. Returns an error message or null. */
	protected static String validateStorageLocation(String storageLocation,
													SchemaAwareStorageSystem globalStorageSystem,
													InstanceConfiguration instanceConfiguration) {
		if (StringUtils.isEmpty(storageLocation)) {
			return "Storage location for backup ZIP may not be empty!";
		}

		String[] split = FileSystemUtils.getPathSegments(storageLocation);
		for (int i = 0; i < split.length; i++) {
			// A timestamp in a directory segment would create a new folder per backup, so it is
			// allowed only in the last segment.
			if (split[i].contains(TIMESTAMP_PLACEHOLDER) && i < split.length - 1) {
				return "Timestamp placeholder of storage location must be within the file name.";
			}
		}
		// The timestamp placeholder may occur at most once in the file name (the last path segment)
		if (split.length > 0 && split[split.length - 1].split(TIMESTAMP_PLACEHOLDER).length > 2) {
			// Splitting a/b-%t-%t.zip on %t gives three parts, so more than two parts means two or
			// more placeholders.
			return "Can't use timestamp placeholder twice in file name.";
		}

		// Placeholders are resolved with the current time so that the target check uses a concrete
		// URI.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration, storageLocation,
				ZonedDateTime.now());
		String outputUri = backupLocationInfo.getOutputUri();

		try {
			ExternalCredentialsIndex externalCredentialsIndex = globalStorageSystem
					.openGlobalIndex(ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = globalStorageSystem
					.openGlobalIndex(TemporaryFileIndex.class);
			// Building the write target can create local directories as a side effect of
			// validation.
			IBackupTarget target = BackupTargetFactory.getWriteTarget(outputUri, externalCredentialsIndex, fileIndex);
			return target.validate();
		} catch (StorageException e) {
			// Storage errors become a message rather than an exception, so the option page can
			// show it.
			return "Validation failed: " + e.getMessage();
		}
	}

	/** The storage location. */
	protected abstract String getStorageLocation();

}
