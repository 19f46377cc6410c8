/*
 * Groups the import options and instance configuration with the index layer, lock provider and
 * temporary directory held by the base class; BackupImportTrigger builds one instance per run and
 * passes it to the reader for every import URI.
 */
package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupParametersBase;

import java.io.File;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Reading parameters.
 */
public class BackupReadingParameters extends BackupParametersBase {

	/** See {@link BackupImportOptions}. */
	private final BackupImportOptions backupImportOptions;

	/** Instance configuration. */
	private final InstanceConfiguration instanceConfiguration;

	/**
	 * Constructor.
	 */
	public BackupReadingParameters(BackupImportOptions backupImportOptions, IndexLayer indexLayer,
			File tempDataStorageDirectory, ILockProvider lockProvider, InstanceConfiguration instanceConfiguration) {
		// The base class takes the temporary directory last, after the lock provider, unlike this
		// constructor's order.
		super(indexLayer, lockProvider, tempDataStorageDirectory);
		this.backupImportOptions = backupImportOptions;
		this.instanceConfiguration = instanceConfiguration;
	}

	/** Getter. */
	public BackupImportOptions getBackupImportOptions() {
		// Same options object the trigger reads from the import status.
		return backupImportOptions;
	}

	/** Getter. */
	public InstanceConfiguration getInstanceConfiguration() {
		return instanceConfiguration;
	}

}
