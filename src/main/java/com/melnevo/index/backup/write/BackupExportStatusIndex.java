/*
 * Declares a compressed global index named "backup-export-status" for BackupExportStatus values.
 * Like the import status index, it implements IGlobalIndex and carries no branching option.
 */
package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link BackupExportStatus} of backup exports.
 */
@Index(name = BackupExportStatusIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class BackupExportStatusIndex extends SerializationBasedValueIndex<BackupExportStatus> implements IGlobalIndex {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "backup-export-status";

	// All storage behaviour comes from SerializationBasedValueIndex; this constructor only
	// supplies the store.
	public BackupExportStatusIndex(IStore store) {
		super(store);
	}
}
