package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link CommitAlerts} of each commit. */
@Index(name = CommitAlertIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Creates a new index (used by the framework only). */
	public CommitAlertIndex(IStore store) {
		// Holds one CommitAlerts entry per commit. Entries are stored compressed, as declared in
		// the annotation.
		super(store);
	}
}
