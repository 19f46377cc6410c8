/*
 * Builds a monitoring report on a schedule and posts it as JSON to TARGET_URL. The feature toggle
 * must be on, a triggering MonitoringReportingOption must be present, and shadow mode must be off.
 * The report holds the instance id and three kinds of metric: available RAM in MB, usable disk
 * space in GB for each health-check path, and how long the longest-running worker thread has been
 * running. A checksum is inserted into the JSON before sending. A failure in the RAM or disk step
 * is logged and leaves that metric out, so the rest of the report is still built.
 */
package com.melnevo.index.monitoring;

import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.usage_data.InstanceInformationCollectionUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.system_info.ESystemHealthCheck;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import oshi.SystemInfo;

/** Collects and sends monitoring data to the monitoring server. */
public class MonitoringDataUploadTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** URL of the monitoring endpoint used for automatically reporting data. */
	public static final String TARGET_URL = "https://monitoring.example/";

	@Override
	public void execute() throws StorageException {
		if (!EFeatureToggle.ENABLE_MONITORING_UPLOAD.isEnabled()) {
			LOGGER.warn("Attempting to run monitoring upload although feature is disabled!");
			return;
		}

		// This can be null when no option triggered the run; the check below stops the upload in
		// that case.
		MonitoringReportingOption option = getTriggeringOption(MonitoringReportingOption.class);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		if (option == null || ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}
		String monitoringInfoJson = buildMonitoringInfoJson(indexLayer);
		InstanceInformationCollectionUtils.sendJsonData(monitoringInfoJson, "monitoring", TARGET_URL);
	}

	/** Collects monitoring data and formats it as JSON. */
	public static String buildMonitoringInfoJson(IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		String instanceId = InstanceIdOption.getId(optionIndex);

		MonitoringInfo monitoringInfo = new MonitoringInfo(instanceId);
		insertMonitoringMetrics(monitoringInfo, indexLayer);
		// The checksum is computed over the serialized JSON and inserted into it, so it must run
		// after serialization.
		return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(monitoringInfo));
	}

	private static void insertMonitoringMetrics(MonitoringInfo monitoringInfo, IndexLayer indexLayer)
			throws StorageException {
		insertFreeRam(monitoringInfo);
		insertAvailableDiskSpace(monitoringInfo, indexLayer);
		insertJobDuration(monitoringInfo, indexLayer);
	}

	private static void insertFreeRam(MonitoringInfo monitoringInfo) {
		try {
			// Bytes are turned into MB by dividing twice by 1024, so 2147483648 bytes is reported
			// as 2048.0.
			double ramAvailableBytes = new SystemInfo().getHardware().getMemory().getAvailable();
			monitoringInfo.addMetric("ram.available-mb", ramAvailableBytes / 1024 / 1024);
		} catch (Throwable t) { // NOSONAR
			LOGGER.error("Failed to collect available RAM information: " + t.getMessage(), t);
		}
	}

	private static void insertAvailableDiskSpace(MonitoringInfo monitoringInfo, IndexLayer indexLayer)
			throws StorageException {
		ESystemHealthCheck.getPathsToCheck(indexLayer).forEach((name, path) -> {
			try {
				// Symbolic links are resolved first, so the usable space comes from the file store
				// that holds the real target.
				if (Files.exists(path) && Files.exists(path.toRealPath())) {
					monitoringInfo.addMetric(
							"disk." + name + ".available-gb",
							Files.getFileStore(path.toRealPath()).getUsableSpace() / 1024.0 / 1024 / 1024);
				}
			} catch (IOException e) {
				LOGGER.error("Skipped data collectiong for path: " + path + ": " + e.getMessage(), e);
			}
		});
	}

	private static void insertJobDuration(MonitoringInfo monitoringInfo, IndexLayer indexLayer)
			throws StorageException {
		// Long.MAX_VALUE is the starting value for the minimum; with no worker threads it stays,
		// current time minus it is negative, and the clamp below reports 0.0.
		long earliestStart = Long.MAX_VALUE;
		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		List<WorkerClusterStatus> statuses = workerIndex.getWorkerClusterStatusAccess().listAll();
		for (WorkerClusterStatus status : statuses) {
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : status.getThreadStatuses()) {
				earliestStart = Math.min(earliestStart, threadStatus.getStartTimestamp());
			}
		}

		// The earliest start among all threads gives the longest elapsed time. Clamping to 0 also
		// covers start timestamps that lie in the future.
		long elapsedMillis = Math.max(0, System.currentTimeMillis() - earliestStart);
		// Milliseconds become fractional seconds, so 90500 ms is 90.5 seconds.
		double maxDurationSeconds = elapsedMillis / 1000.0d;
		monitoringInfo.addMetric("job.max-duration-seconds", maxDurationSeconds);
	}

}
