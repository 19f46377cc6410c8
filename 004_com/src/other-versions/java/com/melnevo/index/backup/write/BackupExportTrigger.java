/*
 * Runs one backup export. It resolves the write target named in the status's export options, using
 * the global external-credentials and temporary-file indexes, streams a backup zip into that
 * target through a BackupWriter, and then finalizes the target. The outcome is recorded on the
 * shared status object: SUCCESS after completion, or FAILURE with the exception message when an
 * IOException occurs. A StorageException raised while opening the indexes is not caught here and
 * propagates to the caller.
 */
package com.melnevo.index.backup.write;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Triggered, writes a complete backup zip.
 */
public class BackupExportTrigger extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * ctor. Passes the type of the status index to the base ctor.
	 */
	public BackupExportTrigger() {
		super(BackupExportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(
				ExternalCredentialsIndex.class);
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);

		try {
			IBackupTarget target = BackupTargetFactory.getWriteTarget(
					status.getBackupExportOptions().getBackupTarget(), externalCredentialsIndex,
					fileIndex);

			BackupWriter writer = new BackupWriter(
					new BackupWritingParameters(status.getBackupExportOptions(), indexLayer, lockProvider,
							getTemporaryDirectory()));
			// The zip must be fully written before completeBackup is called, and an IOException
			// from either step skips the success status.
			writer.writeBackupZip(target.getOutputStream(), status);
			target.completeBackup();

			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");
		} catch (IOException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Failed to write backup: " + e.getMessage());
			LOGGER.error("Failed to write backup", e);
		}
	}
}
