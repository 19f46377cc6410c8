/*
 * Runs one scheduled backup using the AutoBackupOption that triggered it. It resolves the
 * timestamped output location and writes a ZIP of global data and all projects to the target
 * chosen for that URI, then completes the target. Only after that does it prune old backups, and
 * only when a retention value is positive. IOException and SolmeRioException are logged, not
 * rethrown, so a failed write ends this run without cleanup.
 */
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

/**
 * Creates regular backup files. Deletes old backups if a new backup is successfully created.
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		// The current time is captured once here; the output URI and the later cleanup both use
		// this location info.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration,
				option.getStorageLocation(), ZonedDateTime.now());
		try {
			ExternalCredentialsIndex externalCredentialsIndex = indexLayer
					.openGlobalIndex(ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			// The URI scheme picks the target: file, s3+http/s3+https, index, or a plain local
			// path otherwise.
			IBackupTarget target = BackupTargetFactory.getWriteTarget(backupLocationInfo.getOutputUri(),
					externalCredentialsIndex, fileIndex);

			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true);

			new BackupWriter(new BackupWritingParameters(exportOptions, indexLayer, lockProvider,
					getTemporaryDirectory()))
					.writeBackupZip(target.getOutputStream(), new BackupExportStatus(exportOptions));

			// Cleanup runs only if writing and completing succeeded, since any caught exception
			// jumps past it.
			target.completeBackup();

			if (option.isBackupCleanupActive()) {
				// A fresh timestamp and the system zone drive retention, e.g. the week boundaries
				// of weekly backups.
				new BackupCleaner(option, ZonedDateTime.now(), ZoneId.systemDefault())
						.cleanupBackups(backupLocationInfo, target);
			}
		} catch (IOException | SolmeRioException e) {
			LOGGER.error("Failed to create backup file " + backupLocationInfo + ": " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		// Declares the run as expensive because it exports every project plus global data.
		return ETriggerCost.EXPENSIVE;
	}

}
