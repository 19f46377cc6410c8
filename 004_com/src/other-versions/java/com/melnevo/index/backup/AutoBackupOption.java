package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option to configure automatic backups.
 */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoBackupOption extends AutoBackupOptionBase {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "schedule.backup";

	/** The name of the option in the UI. */
	public static final String OPTION_DESCRIPTION = "Automatic Backup";

	/** Storage location option property name. */
	@JsonProperty(value = STORAGE_LOCATION_PROPERTY)
	@OptionFieldDescription(description = STORAGE_LOCATION_DESCRIPTION)
	public String storageLocation = getStorageLocationDefaultValue();

	/** Use Melnevo's default crypto key to create portable backups. option property name. */
	@JsonProperty(value = "useDefaultCryptoKey")
	@OptionFieldDescription(description = "Use Melnevo's default crypto key to create portable backups that can also be used in instances " +
			"with other keys. Leave unchecked to create backups that can only be read by this instance  and instances using the same crypto key " +
			"as this one (if you did setup a custom crypto key).")
	public boolean useDefaultCryptoKey = false;

	/** Auto Backup schedule option property name. */
	@JsonProperty(value = "updateSchedule")
	@OptionFieldDescription(description = "Backup schedule")
	@ScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "@daily";

	/** Days to keep all backups option property name. */
	@JsonProperty(value = "daysToKeepAllBackups")
	@OptionFieldDescription(description = "Preserve all backups for the given number of days in the past. Set to 0 to disable.")
	public int daysToKeepAllBackups = 7;

	/** Weeks to keep weekly backups option property name. */
	@JsonProperty(value = "weeksToKeepWeeklyBackups")
	@OptionFieldDescription(description = "Preserve the last backup of each week within the given number of weeks in the past. A week starts on Sunday. Set to 0 to disable.")
	public int weeksToKeepWeeklyBackups = 4;

	/** Months to keep monthly backups option property name. */
	@JsonProperty(value = "monthsToKeepMonthlyBackups")
	@OptionFieldDescription(description = "Preserve the last backup of each month within the given number of months in the past. Set to 0 to disable.")
	public int monthsToKeepMonthlyBackups = 3;


	/** Determines if the user saved an alternative Crypto Key */
	@JsonProperty(value = "hasAlternativeCryptoKey")
	@OptionFieldDescription(description = "Checks if user created a custom/alternative Crypto Key.", hidden = true, dependentOptions = "" +
			"useDefaultCryptoKey")
	public boolean hasAlternativeCryptoKey = hasAlternativeKeys();

	/** Checking for Alternative Keys, therefore more than just the default key should exist. */
	private static boolean hasAlternativeKeys() {
		// The default key is always present, so more than one key means the user added an
		// alternative key.
		return EncryptedStorageHandler.getAllKeys().size() > 1;
	}

	/** Returns whether the backup cleanup is active. */
	public boolean isBackupCleanupActive() {
		// Cleanup is off only when all three retention periods are zero; any single positive
		// period enables it.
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

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Negative retention values are rejected before the cleanup test, since a negative value
		// would otherwise read as disabled.
		if (daysToKeepAllBackups < 0) {
			return "Days to keep all backups can't be negative.";
		}
		if (weeksToKeepWeeklyBackups < 0) {
			return "Weeks to keep weekly backups can't be negative.";
		}
		if (monthsToKeepMonthlyBackups < 0) {
			return "Months to keep monthly backups can't be negative.";
		}

		// With cleanup disabled, neither the schedule nor the storage location is checked.
		if (!isBackupCleanupActive()) {
			return null;
		}
		// Cleanup runs from the scheduled trigger, so an active cleanup needs a schedule.
		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		// Validation may open global indexes and probe the target, so it can be slow or fail with
		// a storage error.
		return validateStorageLocation(storageLocation, storageInfo.getGlobalStorageSystem(), instanceConfiguration);
	}

}
