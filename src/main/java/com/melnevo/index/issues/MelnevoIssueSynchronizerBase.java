package com.melnevo.index.issues;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Base class of the synchronizers that store plain {@link MelnevoIssue}s in the issue index and the issue history
 * index.
 */
public abstract class MelnevoIssueSynchronizerBase extends IssueTrackerSynchronizerBase<MelnevoIssue> {

	/** The index for storing the issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The index for storing the history of the issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@Override
	public IssueIndex getIssueIndex() {
		// Overrides with the concrete IssueIndex, so callers of this class get that type directly.
		return issueIndex;
	}

	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		// Same narrowing for the history index that storeNewIssues writes all issue versions to.
		return issueHistoryIndex;
	}
}
