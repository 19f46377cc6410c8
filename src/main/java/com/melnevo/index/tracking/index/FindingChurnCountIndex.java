package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link FindingChurnCount} of each commit: how many findings the findings tracker added and removed. */
@Index(name = FindingChurnCountIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class FindingChurnCountIndex extends CommitAssociationIndexBase<FindingChurnCount> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "finding-churn-count";

	/** Creates a new index (used by the framework only). */
	public FindingChurnCountIndex(IStore store) {
		// The index name and storage options come from the Index annotation above. Values are
		// compressed, and no branching option is set.
		super(store);
	}
}
