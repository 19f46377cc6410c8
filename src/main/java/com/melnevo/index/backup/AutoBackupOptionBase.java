package com.melnevo.index.backup;

import java.io.File;
import java.time.ZonedDateTime;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Common base implementation for backup options. */
public abstract class AutoBackupOptionBase implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Placemarker for timestamp in storage location*/
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** Placemarker for host name in storage location*/
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/** Placemarker for port in storage location*/
	public static final String PORT_PLACEHOLDER = "%p";

	/** Placemarker for instance name in storage location*/
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/** Placemarker for the URL prefix in the storage location. */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/** Configuration property specifying storage location for the backup zip file. */
	protected static final String STORAGE_LOCATION_PROPERTY = "storageLocation";

	/** Description of {@link #STORAGE_LOCATION_PROPERTY}. */
	protected static final String STORAGE_LOCATION_DESCRIPTION = "Full path or URL to store the backup ZIP into. "
			+ "'" + TIMESTAMP_PLACEHOLDER + "' is replaced by the current date/time stamp. "
			+ "'" + HOSTNAME_PLACEHOLDER + "' is replaced by the name of the host machine. "
			+ "'" + PORT_PLACEHOLDER + "' is replaced by the configured HTTPS or HTTP port. "
			+ "'" + INSTANCE_NAME_PLACEHOLDER + "' is replaced by the instance name defined in the server configuration"
			+ " (melnevo.properties). "
			+ "'" + URL_PREFIX_PLACEHOLDER + "' is replaced by the configured URL prefix.";

	/** The default value of the storage location. */
	protected String getStorageLocationDefaultValue() {
		return new File(System.getProperty("java.io.tmpdir"),
				determineDefaultFilenamePrefix() + "-" + TIMESTAMP_PLACEHOLDER + ".zip").getAbsolutePath();
	}

	/** Sub-classes implement this method to set their prefix. */
	protected abstract String determineDefaultFilenamePrefix();

	/** Returns the storage location of the backup. */
	protected abstract String getStorageLocation();

	/** Validates the output location.*/
	protected static String validateStorageLocation(String storageLocation,
			SchemaAwareStorageSystem globalStorageSystem, InstanceConfiguration instanceConfiguration) {
		if (StringUtils.isEmpty(storageLocation)) {
			return "Storage location for backup ZIP may not be empty!";
		}

		String[] split = FileSystemUtils.getPathSegments(storageLocation);
		for (int i = 0; i < split.length; i++) {
			if (split[i].contains(TIMESTAMP_PLACEHOLDER) && i < split.length - 1) {
				return "Timestamp placeholder of storage location must be within the file name.";
			}
		}
		if (split.length > 0 && split[split.length - 1].split(TIMESTAMP_PLACEHOLDER).length > 2) {
			return "Can't use timestamp placeholder twice in file name.";
		}

		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration, storageLocation,
				ZonedDateTime.now());
		String outputUri = backupLocationInfo.getOutputUri();

		try {
			ExternalCredentialsIndex externalCredentialsIndex = globalStorageSystem
					.openGlobalIndex(ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = globalStorageSystem.openGlobalIndex(TemporaryFileIndex.class);

			IBackupTarget target = BackupTargetFactory.getWriteTarget(outputUri, externalCredentialsIndex, fileIndex);
			return target.validate();
		} catch (StorageException e) {
			return "Validation failed: " + e.getMessage();
		}
	}

}
