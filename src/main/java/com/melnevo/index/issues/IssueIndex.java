package com.melnevo.index.issues;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The Index responsible for storing the issues of issue connectors. */
@Index(name = IssueIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED})
public class IssueIndex extends IssueIndexBase<MelnevoIssue> {

	/** The name of this index. */
	public static final String INDEX_NAME = "issues";

	/**
	 * Constructor.
	 *
	 * @param store
	 *            the store backing this index
	 */
	public IssueIndex(IStore store) {
		// The storage options on the class annotation mean issues are compressed, excluded from
		// rollback, and isolated per commit.
		super(store);
	}
}
