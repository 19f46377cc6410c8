package com.melnevo.index.backup.read;

import java.io.File;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Parameters for the backup reading.
 */
public class BackupReadingParameters {

	/** The index layer in which the Melnevo indexes exist */
	private final IndexLayer indexLayer;

	/** The options on what to import */
	private final BackupImportOptions backupImportOptions;

	/** Temporary directory to place downloaded backups in */
	private final File tempDataStorageDirectory;

	/** The layer locks managed by the lock provider */
	private final ILockProvider lockProvider;

	/** Constructor */
	public BackupReadingParameters(BackupImportOptions backupImportOptions, IndexLayer indexLayer,
								   File tempDataStorageDirectory, ILockProvider lockProvider) {
		// The fields are final and exposed only by getters, so one instance can be shared across
		// the whole import without changing.
		this.backupImportOptions = backupImportOptions;
		this.indexLayer = indexLayer;
		this.tempDataStorageDirectory = tempDataStorageDirectory;
		this.lockProvider = lockProvider;
	}

	/** Returns the index layer in which the Melnevo indexes exist */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the options on what to import */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the local temp directory where remotely stored backups may be downloaded */
	public File getTempDataStorageDirectory() {
		// May be used to hold a local copy of a backup that is stored remotely before it is read.
		return tempDataStorageDirectory;
	}

	/** Returns the layer locks managed by the lock provider */
	public ILockProvider getLockProvider() {
		// Passed through unchanged from the trigger so the reader can take the same layer locks.
		return lockProvider;
	}
}
