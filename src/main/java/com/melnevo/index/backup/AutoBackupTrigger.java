package com.melnevo.index.backup;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Creates local backups. Part of {@link AutoBackupOption}. */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A new location is resolved on each run with the current time, so the timestamp placeholder
	 * gives each backup a distinct name. Cleanup runs only after the zip is written, so a failed
	 * write never deletes older backups. IO and SolmeRio failures are logged, not rethrown; storage
	 * failures propagate.
	 */
	public void execute() throws StorageException {

		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration,
				option.getStorageLocation(), ZonedDateTime.now());
		try {
			ExternalCredentialsIndex externalCredentialsIndex = indexLayer
					.openGlobalIndex(ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			IBackupTarget target = BackupTargetFactory.getWriteTarget(backupLocationInfo.getOutputUri(),
					externalCredentialsIndex, fileIndex);
			BackupExportOptions exportOptions = new BackupExportOptions()
					.setExportGlobalData(true)
					.setIncludeAllProjects(true)
					.setUseLocalCryptoKey(!option.useDefaultCryptoKey);
			BackupWriter backupWriter = new BackupWriter(
					new BackupWritingParameters(exportOptions, indexLayer, lockProvider, tempDirectory));
			backupWriter.writeBackupZip(target.getOutputStream(),
					new BackupExportStatus(exportOptions));
			if (option.isBackupCleanupActive()) {
				// A second current time is taken after writing, so retention is measured from the
				// end of the backup, in the system time zone.
				new BackupCleaner(option, ZonedDateTime.now(), ZoneId.systemDefault())
						.cleanupBackups(backupLocationInfo, target);
			}
		} catch (IOException | SolmeRioException e) {
			LOGGER.error("Failed to create backup file " + backupLocationInfo + ": " + e.getMessage(), e);
		}
	}

	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
