package com.melnevo.index.usage_data;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * If usage data reporting is enabled in the global config and shadow mode is off, this uploads usage data to the
 * server.
 */
public class UsageDataUploadTrigger extends OptionScheduledTriggerBase {
	public static final String TARGET_URL = "https://stats.vendor.example/";
    
    /** {@inheritDoc} */
    @Override
    public void execute() throws StorageException {
		// All three conditions must pass before anything is collected, so a missing option,
		// disabled reporting or active shadow mode sends nothing and leaves no trace.
		UsageDataReportingOption option = getTriggeringOption(UsageDataReportingOption.class);
    	GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		if (option == null || !option.sendUsageInfo || ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}
		// Collection happens only after the checks, so disabled or shadow-mode instances never pay
		// its cost.
		String usageInfoJson = new UsageDataCollector(indexLayer).collect(option);
		InstanceInformationCollectionUtils.sendJsonData(usageInfoJson, "usage info", TARGET_URL);
	}
}
