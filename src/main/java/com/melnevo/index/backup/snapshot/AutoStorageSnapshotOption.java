/*
 * Holds the settings for scheduled storage snapshots: where each ZIP goes, when it runs and how
 * many old snapshots to keep. The schedule field names AutoStorageSnapshotTrigger, which reads
 * storageLocation and backupsToKeep when it fires. Validation checks the cleanup count first and
 * only then the schedule and location, through the inherited location check.
 */
package com.melnevo.index.backup.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.AutoBackupOptionBase;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option for automatically creating backups of the Melnevo storage subsystem on a regular basis + automatically
 * cleaning up old backups.
 */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoStorageSnapshotOption extends AutoBackupOptionBase {

	private static final long serialVersionUID = 1L;

	/** Name of this option. */
	public static final String OPTION_NAME = "schedule.snapshot-backup";

	/** A short description of this option. */
	public static final String OPTION_DESCRIPTION = "Automatic storage system snapshots";

	/** The snapshot location. */
	@JsonProperty("storageLocation")
	@OptionFieldDescription(description = "Full path or URL to store the backup ZIP into. "
			+ "'%t' is replaced by the current date/time stamp. "
			+ "'%h' is replaced by the name of the host machine. "
			+ "'%p' is replaced by the configured HTTPS or HTTP port. "
			+ "'%i' is replaced by the instance name defined in the server configuration (melnevo.properties). "
			+ "'%u' is replaced by the configured URL prefix.")
	public String storageLocation = getStorageLocationDefaultValue();

	/** Update schedule. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Snapshot schedule")
	@ScheduleOption(triggerClass = AutoStorageSnapshotTrigger.class)
	public String updateSchedule = "";

	/** Number of backups to keep. */
	@JsonProperty("backupsToKeep")
	@OptionFieldDescription(description = "Number of backups to keep. If this is 0, no automatic backup deletion takes place.")
	public int backupsToKeep = 0;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// The checks run in order: a negative count is an error, zero ends validation, and a
		// positive count also needs a schedule and a valid location.
		if (backupsToKeep < 0) {
			return "Number of backups to keep can't be negative.";
		}
		// Zero turns cleanup off, so validation succeeds here even if the schedule is empty and
		// the location was never checked.
		if (backupsToKeep == 0) {
			return null;
		}
		// For example, backupsToKeep = 3 with an empty schedule fails here, before the location is
		// checked.
		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		return validateStorageLocation(storageLocation, storageInfo.getGlobalStorageSystem(),
				instanceConfiguration);
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		// Used as the filename prefix when the location gives no explicit file name.
		return "melnevo-storage-snapshot";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}

}
