// Stand-in for the host engine's org.solmerio.engine.index.issue.IssueHistoryIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The history of the issues of a project. */
@Index(name = "issue-history", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class IssueHistoryIndex extends IssueHistoryIndexBase<MelnevoIssue> {

	/** The describer of the issues, shared by all instances. */
	private static final IssueDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber<>();

	/** Creates the index on the store. */
	public IssueHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}
}
