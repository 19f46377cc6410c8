package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Option for enabling creating usage information to transmit back to the developers.
 */
@OptionCategory(category = EOptionCategory.USAGE_DATA_REPORTING, orderingHint = 100)
@ExportToTypeScript
public class UsageDataReportingOption implements IOption {

    /** Version ID. */
    private static final long serialVersionUID = 1L;

    /** Option name. */
    public static final String OPTION_NAME = "usage-data-reporting";

    /** Option description. */
    public static final String OPTION_DESCRIPTION = "Usage Data Reporting";

    /** Whether to send usage information. */
    @JsonProperty("sendUsageInfo")
    @OptionFieldDescription(description = "Regularly transmit usage data to our developers to help us improve the " +
            "product. This requires an outbound connection to https://usage-data.example/")
    public boolean sendUsageInfo = false;

    /** Whether to include information about the number of users. */
    @JsonProperty("includeUsers")
    @OptionFieldDescription(description = "Include information about number of users.")
    public boolean includeUsers = true;

    /** Whether to include information about configured projects. */
    @JsonProperty("includeProjects")
    @OptionFieldDescription(description = "Include information about project configurations, such as programming " +
            "languages and repository connectors used.")
    public boolean includeProjects = true;

    /** Whether to include information about the features (architectures, etc.) used. */
    @JsonProperty("includeFeatures")
    @OptionFieldDescription(description = "Include information about usage of specific features, such as " +
            "architectures and issue metrics.")
    public boolean includeFeatures = true;

    /** Whether to include information about the system (Java version, etc.). */
    @JsonProperty("includeSystem")
    @OptionFieldDescription(description = "Include information about the system, such as Java and OS versions.")
    public boolean includeSystem = true;

    /** Whether to include information about the user agents (web browsers, etc.) seen. */
    @JsonProperty("includeUserAgents")
    @OptionFieldDescription(description = "Include information about the browsers and clients used to access " +
            "Melnevo.")
    public boolean includeUserAgents = true;

    /** Whether to include information about the versions of connected SAP systems. */
    @JsonProperty("includeSapVersions")
    @OptionFieldDescription(description = "Include information about versions of SAP systems connected to " +
            "Melnevo.")
    public boolean includeSapVersions = true;

    /** Whether to include information about the number of errors and warnings in the various logs. */
    @JsonProperty("includeErrors")
    @OptionFieldDescription(description = "Include information about number of errors in the logs.")
    public boolean includeErrors = true;

    /** The schedule on which to transmit updates. */
    @JsonProperty("transmissionSchedule")
    @OptionFieldDescription(description = "How often to transmit updates if the option above is enabled.")
    @ScheduleOption(triggerClass = UsageDataUploadTrigger.class)
    public String transmissionSchedule = "@midnight";

    /**
     * Every combination of settings is accepted, so validation never reports an error.
     */
    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        return null;
    }
}
