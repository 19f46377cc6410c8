package com.melnevo.index.issues.tfs;

import com.melnevo.index.issues.IssueIndex;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;

/** Synchronizes items from an Azure Devops Boards instance with a Melnevo index */
public class TfsWorkItemSynchronizer extends TfsWorkItemSynchronizerBase<MelnevoIssue> {

	/** The index for storing the converted work items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The index for storing the converted history of work items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/**
	 * Empty by default, which the base class treats as retrieving work items of every type.
	 */
	@StepParameter(value = ITEM_TYPE_PARAMETER, optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	/**
	 * No subtype-specific data is added, so the converted issue is returned as is and the type
	 * argument is not used.
	 */
	@Override
	protected MelnevoIssue createIssue(MelnevoIssue issue, String type) {
		return issue;
	}

	/**
	 * Read and written by the base class when converted work items are reported.
	 */
	@Override
	public IssueIndex getIssueIndex() {
		return issueIndex;
	}

	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected Set<String> getItemTypes() {
		return itemTypes;
	}
}
