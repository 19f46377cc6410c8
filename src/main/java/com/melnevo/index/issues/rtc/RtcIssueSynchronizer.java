/*
 * Turns RTC work items into MelnevoIssue records for the issue and issue history indexes. A scan
 * fetches work items modified since the last scan through the API created in the base init,
 * restricted to the configured projects, item types and field filter. The base class then expands
 * each item into its history versions and calls createIssue for each one, and the resulting list
 * is passed to reportNewIssues. Both indexes are injected through @IndexAccess, and itemTypes is
 * filled from the optional item-type step parameter.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Synchronizer for RTC interfaces between RTC and the Melnevo DB. */
public class RtcIssueSynchronizer extends RtcSynchronizerBase<MelnevoIssue> {

	/** The issue index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The issue history index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/** The issue types to filter to. */
	@StepParameter(value = ITEM_TYPE_PARAMETER_NAME, optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	public IssueIndex getIssueIndex() {
		return issueIndex;
	}

	/** {@inheritDoc} */
	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		// Work item links are passed empty here and again to the history fetch, so no
		// auditableLinks selector is added to either request.
		List<WorkItem> workItems = api
				.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp, customFields, getItemTypes(),
						additionalFieldFilter, Collections.emptyList());
		reportNewIssues(retrieveIssueHistory(workItems, lastScanTimestamp, Collections.emptyList()));
	}

	@Override
	protected MelnevoIssue createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		// Delegates to the static variant so the same mapping can be called without a synchronizer
		// instance.
		return createMelnevoIssue(workItem, connectorId, overrideModificationTimestamp);
	}

	/** Creates a {@link MelnevoIssue} from a {@link WorkItem} */
	public static MelnevoIssue createMelnevoIssue(WorkItem workItem, String connectorId,
			long overrideModificationTimestamp) {

		// Names and values come from the same PairList, so index i of one list matches index i of
		// the other.
		List<String> additionalFieldNames = workItem.getAllCustomAttributes().getFirstList();
		List<String> additionalFieldValues = workItem.getAllCustomAttributes().getSecondList();
		long modificationTimestamp = workItem.getModificationTimestamp();

		// The base passes -1 for normal versions, which keeps the item's own timestamp. For a new
		// issue, the latest version before initialTimestamp is passed initialTimestamp, so it is
		// stored as if modified at that moment.
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}

		// The first element is stored as the state; the issue counts as closed only when the
		// second element equals "closed".
		Pair<String, String> state = workItem.getState();
		return new MelnevoIssue(
				new MelnevoIssue.MelnevoIssueId(connectorId, Long.toString(workItem.id)), workItem.summary,
				workItem.getOwner(), workItem.getCreator(), workItem.description, workItem.getCreationTimestamp(),
				modificationTimestamp, state.getFirst(), CLOSED_STATE_GROUP.equals(state.getSecond()), workItem.href,
				additionalFieldNames, additionalFieldValues, workItem.getParentId());
	}

	@Override
	protected Set<String> getItemTypes() {
		// Stays empty when the optional parameter is not given, which means no type filtering.
		return itemTypes;
	}
}
