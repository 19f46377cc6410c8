/*
 * Runs a backup export as a status-reporting job and records the outcome on the inherited status
 * object. It opens the global external-credentials and temporary-file indexes, then resolves the
 * write target from the export options. It streams a backup zip, built from those options and the
 * inherited index layer, lock provider and temp directory, into the target's output stream.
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
 * A job responsible for exporting a backup to a remote location
 */
public class BackupExportTrigger extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates a trigger for backup export. */
	public BackupExportTrigger() {
		super(BackupExportStatusIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void performAction() throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);

		try {
			IBackupTarget target = BackupTargetFactory.getWriteTarget(status.getBackupExportOptions()
					.getBackupTarget(), externalCredentialsIndex, fileIndex);
			new BackupWriter(new BackupWritingParameters(status.getBackupExportOptions(), indexLayer, lockProvider,
					tempDirectory)).writeBackupZip(target.getOutputStream(), status);

			// Success is recorded only after writeBackupZip returns without throwing, so a partly
			// written backup never reports SUCCESS.
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");

		} catch (IOException e) {
			// An IOException from resolving the target or writing the zip is turned into a FAILURE
			// status carrying its message and is logged, not rethrown.
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Failed to write backup: " + e.getMessage());
			LOGGER.error("Failed to write backup", e);
		}
	}

}
