package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Option for the Delayed Upload Schedule which defines when the {@link DelayedExternalUploadIntegrationTrigger} should
 * run. This option also defines which uploads are considered 'late'.
 */
@OptionCategory(category = EOptionCategory.LIMITS)
public class LateExternalUploadScheduleOption implements IOption {

	/**
	 * In minutes, matching uploadAgeThreshold.
	 */
	private static final int DEFAULT_AGE_THRESHOLD = 60;

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "late.upload.schedule";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "Late External Upload Processing";

	/**
	 * Upload schedule defining when to process uploads for old timestamps causing potentially expensive rollback
	 * operations.
	 */
	@JsonProperty("uploadSchedule")
	@OptionFieldDescription(description =
			"Upload schedule defining when to process uploads for old timestamps causing potentially expensive " +
					"rollback operations. Leave empty for 'normal' upload processing.")
	@ScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	public String uploadSchedule = "";

	/**
	 * Defines the age of an upload (in minutes) from which on it is considered 'late'.
	 */
	@JsonProperty("uploadAgeThreshold")
	@OptionFieldDescription(description = "Age threshold in minutes defining when an upload is considered 'late'")
	public int uploadAgeThreshold = DEFAULT_AGE_THRESHOLD;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Nothing is checked, so any schedule text and any threshold, including zero or negative,
		// are accepted here.
		return null;
	}

	/**
	 * Get the upload schedule which defines the {@link DelayedExternalUploadIntegrationTrigger}'s trigger time.
	 * <p>
	 * null if no schedule is configured.
	 */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Returns null only when no option is stored; a stored option returns its schedule, which
		// is the empty string unless set, so callers must handle both null and empty.
		LateExternalUploadScheduleOption lateUploadOption =
				ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
						LateExternalUploadScheduleOption.class, serverOptionIndex);
		if (lateUploadOption == null) {
			return null;
		}
		return lateUploadOption.uploadSchedule;
	}

	/**
	 * Get the age threshold of uploads (in minutes) until we consider them as 'late'.
	 * <p>
	 * Returns the default threshold if the option is not set.
	 */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Unlike the schedule getter, a missing option yields the default of 60 minutes instead of
		// null.
		LateExternalUploadScheduleOption lateUploadOption =
				ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
						LateExternalUploadScheduleOption.class, serverOptionIndex);
		if (lateUploadOption == null) {
			return DEFAULT_AGE_THRESHOLD;
		}
		return lateUploadOption.uploadAgeThreshold;
	}
}
