/*
 * Scheduled job that collects usage data as JSON through UsageDataCollector and posts it to
 * TARGET_URL, unless the upload is disabled or shadow mode is active.
 */
package com.melnevo.index.usage_data;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Periodic job that sends usage data (cf. {@link UsageDataCollector}) to {@link #TARGET_URL}.
 */
public class UsageDataUploadTrigger extends OptionScheduledTriggerBase {

	/** Target URL to which usage data is posted. */
	public static final String TARGET_URL = "https://telemetry.example/";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Can be null when no UsageDataReportingOption triggered this run, so it is checked below
		// before any use.
		UsageDataReportingOption triggeringOption = (UsageDataReportingOption) getTriggeringOption(
				UsageDataReportingOption.class);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// Uploads nothing when the option is missing, sending is switched off, or the global
		// storage system reports shadow mode.
		if (triggeringOption == null || !triggeringOption.sendUsageInfo
				|| ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}
		String jsonUsageData = new UsageDataCollector(indexLayer).collect(triggeringOption);
		InstanceInformationCollectionUtils.sendJsonData(jsonUsageData, "usage info", TARGET_URL);
	}

}
