/*
 * Declares a compressed index named "backup-import-status" holding BackupImportStatus values. As
 * an IGlobalIndex, unlike the project indexes, it is not marked branched.
 */
package com.melnevo.index.backup.read;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link BackupImportStatus}.
 */
@Index(name = BackupImportStatusIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class BackupImportStatusIndex extends SerializationBasedValueIndex<BackupImportStatus> implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "backup-import-status";

	/** Constructor */
	public BackupImportStatusIndex(IStore store) {
		// The store is passed to the base class, which does all reading and writing.
		super(store);
	}

}
