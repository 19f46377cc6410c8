/*
 * Runs one scheduled storage snapshot and then prunes old ones. execute() reads the triggering
 * option, builds the output location from it and the current time, and writes the snapshot. Only
 * after that does it list the backups in the same location and delete those beyond the retention
 * count. A failure during pruning is logged and does not undo the snapshot that was just written.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Triggers {@link AutoStorageSnapshotOption}.*/
public class AutoStorageSnapshotTrigger extends OptionScheduledTriggerBase {

	/** Logger for any issues occurring during storage system snapshotting. */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		AutoStorageSnapshotOption option = getTriggeringOption(
				AutoStorageSnapshotOption.class);

		// The current time is captured once here, so the output file name and the later listing of
		// that location use the same location info.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration,
				option.getStorageLocation(), ZonedDateTime.now());
		
		IBackupTarget backupTarget = StorageSnapshotBackupUtils.writeSnapshotBackup(backupLocationInfo.getOutputUri(),
				indexLayer);

		try {
			// Any IOException from pruning is caught and logged, so a failed cleanup never turns a
			// successful snapshot into a failed trigger run.
			deleteOldSnapshots(backupLocationInfo, backupTarget, option.backupsToKeep);
		} catch (IOException e) {
			LOGGER.error("Failed to clean up old backups: " + e.getMessage(), e);
		}
	}

	private static void deleteOldSnapshots(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget,
			int backupsToKeep) throws IOException {
		// A value of zero or less disables pruning, matching the option's rule that zero means no
		// automatic deletion.
		if (backupsToKeep <= 0) {
			return;
		}

		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);
		// Backups are sorted in reverse of BackupInfo's natural order, and the first backupsToKeep
		// of them are kept. With 5 backups and backupsToKeep = 3, the last 2 are deleted.
		List<BackupInfo> backupsToDelete = backupsInSameLocation.stream().sorted(Comparator.reverseOrder())
				.skip(backupsToKeep)
				.collect(Collectors.toList());

		// The delete call is skipped when nothing is beyond the retention count.
		if (!backupsToDelete.isEmpty()) {
			backupTarget.deleteBackupsInSameLocation(backupsToDelete);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Each run writes a full snapshot, so the trigger reports itself as expensive.
		return ETriggerCost.EXPENSIVE;
	}

}
