package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for snapshot contributors.
 */
public abstract class InstanceComparisonContributorBase {

	/**
	 * Read access point for all storages the contributor inspects.
	 */
	protected final IndexLayer indexLayer;
	/**
	 * All reads are pinned to this timestamp so both instances are compared at the same point in
	 * history.
	 */
	protected final long endTimestamp;
	/**
	 * When set, subclasses are expected to supply detail values in their contributions.
	 */
	protected final boolean detailed;

	protected InstanceComparisonContributorBase(IndexLayer indexLayer, long endTimestamp, boolean detailed) {
		this.indexLayer = indexLayer;
		this.endTimestamp = endTimestamp;
		this.detailed = detailed;
	}

	/**
	 * Creates and returns the {@link HistoryAccessOption} for reading unbranched at the end timestamp.
	 */
	protected HistoryAccessOption getHistoryAccessOptionUnbranched() {
		return HistoryAccessOption.readTimestampUnbranched(endTimestamp);
	}

	/**
	 * Opens and returns a global storage system.
	 */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() throws StorageException {
		// Opened anew on each call; the caller handles the returned system.
		return indexLayer.openGlobalStorageSystem();
	}

	/**
	 * Creates {@link InstanceComparisonContributionBase} objects for comparison of this snapshot with another, e.g. of the
	 * contents of a certain storage.
	 */
	public abstract InstanceComparisonContributionBase createComparisonInput() throws StorageException;

}
