package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global connection options used for all SAP system connections, such as SNC
 * and the handling of asynchronous exports.
 */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 90)
public class GlobalSapSystemConnectionOption implements IOption {

    /** Version used for serialization. */
    private static final long serialVersionUID = 1L;

    /** Name */
    public static final String OPTION_NAME = "sap.abap.global";

    /** Description displayed in the UI */
    public static final String OPTION_DESCRIPTION = "SAP ABAP System Connections - Global Settings";


    /** Full path to the SNC library */
    @JsonProperty("jcoSncLibrary")
    @OptionFieldDescription(description = "Full path to the library which provides the SNC service")
    public String jcoSncLibrary = "";

    /** Cron schedule for asynchronous exports */
    @JsonProperty("asynchronousExportResultRequestSchedule")
    @OptionFieldDescription(description = "Schedule for requesting results of asynchronous ABAP exports (for example '*/10 * * * *' to check every 10 minutes if background job in SAP system has finshed)")
    @ScheduleOption(triggerClass = AsynchronousAbapUpdateTrigger.class)
    public String asynchronousExportResultRequestSchedule = "*/10 * * * *";

    /** Max time to wait for asynchronous exports */
    @JsonProperty("maxAsynchronousWaitHours")
    @OptionFieldDescription(description = "Maximum wait time in hours for results of asynchronous ABAP export jobs. Scheduled jobs will not be polled anymore for results after this time-out.")
    public int maxAsynchronousWaitHours = 24;

    /**
     * Provides validations mechanism for option fields.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        // An empty path disables SNC, so nothing further is checked.
        if (StringUtils.isEmpty(jcoSncLibrary)) {
            // SNC is optional
            return null;
        }

        // The path is trimmed for the checks, while the messages show the value as entered.
        File sncLibraryFile = new File(jcoSncLibrary.trim());
        // Existence is checked first so a missing path and a directory get distinct messages.
        if (!sncLibraryFile.exists()) {
            return "SNC library file " + jcoSncLibrary + " not found.";
        }
        if (!sncLibraryFile.isFile()) {
            return "SNC library file " + jcoSncLibrary + " is not a file.";
        }

        // A null result means the option is valid.
        return null;
    }
}
