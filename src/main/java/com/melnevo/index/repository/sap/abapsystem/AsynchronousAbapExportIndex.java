package com.melnevo.index.repository.sap.abapsystem;

import java.time.Instant;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The ABAP exports scheduled asynchronously in SAP systems whose results are still to be fetched. */
@Index(name = AsynchronousAbapExportIndex.INDEX_NAME)
public class AsynchronousAbapExportIndex extends SerializationBasedValueIndex<AsynchronousAbapExport>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "asynchronous-abap-exports";

	public AsynchronousAbapExportIndex(IStore store) {
		super(store);
	}

	/** Adds an export scheduled now. */
	public void addScheduledAsynchronousAbapExport(String jobUnitId, boolean isBgRfcJob, String configurationId)
			throws StorageException {
		// The schedule time is taken at insertion, so the trigger's wait limit counts from when
		// the export was recorded here.
		AsynchronousAbapExport export = new AsynchronousAbapExport(jobUnitId, isBgRfcJob, configurationId,
				Instant.now());
		setValue(export.getKey(), export);
	}

	/** Returns all scheduled exports. */
	public List<AsynchronousAbapExport> getAllScheduledAbapExports() throws StorageException {
		return getAllEntries().extractSecondList();
	}

	/** Removes the export. */
	public void removeScheduledAbapExport(AsynchronousAbapExport export) throws StorageException {
		// Removal goes by key only, so any export object with the same configuration and unit ID
		// removes the stored entry.
		removeValue(export.getKey());
	}
}
