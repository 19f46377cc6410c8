package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * A branch aware index that stores the blacklist infos of the findings, keyed by finding id. It is filled from the
 * {@link FindingBlacklistStagingIndex} by the {@link FindingBlacklistChangePersister}; see
 * {@link BranchAgnosticFindingBlacklistIndex} for the branch independent counterpart.
 */
@Index(name = FindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class FindingBlacklistIndex extends SerializationBasedValueIndex<FindingBlacklistInfo> implements IProjectIndex {

	/** Index name constant */
	public static final String INDEX_NAME = "finding-blacklist";

	/** Constructor */
	public FindingBlacklistIndex(IStore store) {
		// Only the store is passed on. The branched and compressed storage comes from the
		// annotation, and every value is one FindingBlacklistInfo stored under its finding id.
		super(store);
	}
}
