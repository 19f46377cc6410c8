package com.melnevo.index.backup;

import java.io.File;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Base class for parameters for backup operations.
 */
public class BackupParametersBase {

    private final IndexLayer indexLayer;
    private final ILockProvider lockProvider;
    /**
     * The data written here is only guaranteed to be there until the backup has finished.
     */
    private final File tempDataStorageDirectory;

    /**
     * Constructor.
     *
     * @param indexLayer the index layer
     * @param lockProvider the valid lock provider for the index
     * @param tempDataStorageDirectory the directory the backup can write it's temporary data to. The backed up data is
     * only guaranteed to be available in the temp directory, if the backup has not been finished yet.
     */
    protected BackupParametersBase(IndexLayer indexLayer, ILockProvider lockProvider,
            File tempDataStorageDirectory) {
        // Arguments are stored as given; no null checks are made.
        this.indexLayer = indexLayer;
        this.lockProvider = lockProvider;
        this.tempDataStorageDirectory = tempDataStorageDirectory;
    }

	/**
	 * Returns the index layer
	 */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the lock provider */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/**
	 * Returns the directory the backup can write it's temporary data to. The backed
	 * up data is only guaranteed to be available in the temp directory, if the
	 * backup has not been finished yet.
	 */
	public File getTempDataStorageDirectory() {
		return tempDataStorageDirectory;
	}
}
