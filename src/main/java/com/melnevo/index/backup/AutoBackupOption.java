package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option for automatic backups on the local server.
 */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoBackupOption extends AutoBackupOptionBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the backup option */
	public static final String OPTION_NAME = "schedule.backup";

	/** Description of the backup option */
	public static final String OPTION_DESCRIPTION = "Automatic backup";

	/** Configuration property specifying storage location for the backup zip file. */
	@JsonProperty(STORAGE_LOCATION_PROPERTY)
	@OptionFieldDescription(description = STORAGE_LOCATION_DESCRIPTION)
	public String storageLocation = getStorageLocationDefaultValue();

	/** Whether to use the default crypto key instead of the local one. */
	@JsonProperty("useDefaultCryptoKey")
	@OptionFieldDescription(description = "Use Melnevo's default crypto key to create portable backups that can "
			+ "also be used in instances with other keys. Leave unchecked to create backups that can only be read "
			+ "by this instance  and instances using the same crypto key as this one (if you did setup a custom crypto key).")
	public boolean useDefaultCryptoKey = false;

	/** Update schedule including backup cleanup (optional). */
	@ScheduleOption(triggerClass = AutoBackupTrigger.class)
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Backup schedule")
	public String updateSchedule = "";

	/** Configuration property specifying number of days to get more explicitly old backups */
	@JsonProperty("daysToKeepAllBackups")
	@OptionFieldDescription(description = "Preserve all backups for the given number of days in the past. Set to 0 to disable.")
	public int daysToKeepAllBackups = 0;

	/** Configuration property specifying number of weeks to get more explicitly old backups */
	@JsonProperty("weeksToKeepWeeklyBackups")
	@OptionFieldDescription(description = "Preserve the last backup of each week within the given number of weeks in the past. A week starts on Sunday. Set to 0 to disable.")
	public int weeksToKeepWeeklyBackups = 0;

	/** Configuration property specifying number of months to get more explicitly old backups */
	@JsonProperty("monthsToKeepMonthlyBackups")
	@OptionFieldDescription(description = "Preserve the last backup of each month within the given number of months in the past. Set to 0 to disable.")
	public int monthsToKeepMonthlyBackups = 0;

	/** Returns if the backup folder cleanup is active */
	public boolean isBackupCleanupActive() {
		return daysToKeepAllBackups > 0 || weeksToKeepWeeklyBackups > 0 || monthsToKeepMonthlyBackups > 0;
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		return "melnevo-backup";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}

	/**
	 * Negative retention values are rejected first. When cleanup is inactive, neither the schedule
	 * nor the storage location is checked, so an empty schedule or location is accepted then. With
	 * cleanup active, a schedule is required because cleanup runs as part of the scheduled backup.
	 * A null return means valid.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {

		if (daysToKeepAllBackups < 0) {
			return "Days to keep all backups can't be negative.";
		}

		if (weeksToKeepWeeklyBackups < 0) {
			return "Weeks to keep weekly backups can't be negative.";
		}

		if (monthsToKeepMonthlyBackups < 0) {
			return "Months to keep monthly backups can't be negative.";
		}

		if (!isBackupCleanupActive()) {
			// no more validation required if cleanup is not active
			return null;
		}

		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		return validateStorageLocation(storageLocation, storageInfo.getGlobalStorageSystem(), instanceConfiguration);
	}
}
