package com.melnevo.index.backup.write;

import com.melnevo.index.backup.BackupParametersBase;

import java.io.File;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/** Represents immutable parameters of a backup write process */
public class BackupWritingParameters extends BackupParametersBase {

	/** Determines what will be backed up and how */
	private final BackupExportOptions backupExportOptions;

	/** Constructor */
	public BackupWritingParameters(BackupExportOptions backupExportOptions, IndexLayer indexLayer,
			ILockProvider lockProvider, File tempDataStorageDirectory) {
		// Index layer, lock provider and temp directory are handled by the shared base so read and
		// write parameters treat them alike.
		super(indexLayer, lockProvider, tempDataStorageDirectory);
		// The options object is shared, not copied; changing it after construction changes what
		// this write process sees.
		this.backupExportOptions = backupExportOptions;
	}

	/** Gets {@link #backupExportOptions} */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

}
