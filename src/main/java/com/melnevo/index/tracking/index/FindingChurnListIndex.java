package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link FindingChurnList} of each commit: the findings the findings tracker added, removed or changed. */
@Index(name = FindingChurnListIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "finding-churn-list";

	/** Creates a new index (used by the framework only). */
	public FindingChurnListIndex(IStore store) {
		// The index name and storage options come from the Index annotation above. Values are
		// compressed, and no branching option is set.
		super(store);
	}
}
