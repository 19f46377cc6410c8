package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A {@link IssueTrackerSynchronizerBase} for retrieving issues from an RTC
 * Ticketing using the Reportable REST API.
 */
public class RtcIssueSynchronizer extends IssueTrackerSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Package visibility for testing. */
	/* package */ static final String FIELD_FILTER_PARAMETER = "field-filter";

	@StepParameter(FIELD_FILTER_PARAMETER)
	private String additionalFieldFilter;

	/** State group corresponding to closed issues */
	private static final String CLOSED_STATE_GROUP = "closed";

	private RtcWorkItemApi api;

	/**
	 * Builds the API client once per run; an unparsable URL becomes a BugTrackerException before
	 * any request is sent.
	 */
	@Override
	protected void init() throws BugTrackerException {
		try {
			api = new RtcWorkItemApi(url, userName, password);
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid URL provided: " + url, e);
		}
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		// Fetches every work item modified after the last scan. Each item's history is then
		// fetched separately, so one run makes one request per modified item.
		List<WorkItem> workItems = api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
				customFields.extractFirstList(), additionalFieldFilter);

		reportNewIssues(retrieveIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * -1 is not positive, so the work item's own modification timestamp is kept.
	 */
	private static org.solmerio.engine.index.shared.MelnevoIssue convertIssue(WorkItem workItem) {
		return convertIssue(workItem, -1);
	}

	/**
	 * Converts to Melnevo issue. If overrideModificationTimestamp is given,
	 * overrides the modification timestamp with the given value (otherwise uses the
	 * exact timestamp from the work item). This can be used if the modification
	 * timestamp of the work item should be overwritten with an earlier timestamp if
	 * the corresponding history item is used.
	 */
	private static org.solmerio.engine.index.shared.MelnevoIssue convertIssue(WorkItem workItem,
			long overrideModificationTimestamp) {
		List<String> additionalFieldNames = CollectionUtils.map(workItem.getAllCustomAttributes(),
				customAttribute -> customAttribute.displayName);
		List<String> additionalFieldValues = CollectionUtils.map(workItem.getAllCustomAttributes(),
				customAttribute -> customAttribute.displayValue);

		String assignee = workItem.owner.name;
		if (workItem.owner.isUnassigned()) {
			// Use null to indicate an issue is unassigned
			assignee = null;
		}

		// use timestamp from work item (not history event)
		long modificationTimestamp = workItem.getModificationTimestamp();
		// Only positive values override; 0 or -1 mean "keep the work item's timestamp".
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}

		return new MelnevoIssue(Long.toString(workItem.id), workItem.summary, assignee,
				workItem.creator.name, workItem.description, workItem.getCreationTimestamp(),
				modificationTimestamp, workItem.state.name, workItem.state.group.equals(CLOSED_STATE_GROUP),
				workItem.href, additionalFieldNames, additionalFieldValues, null);
	}

	/**
	 * For workItems included in the given list of workItems with a modification
	 * timestamp newer than or equal to lastScanTimestamp: Add fields from matching
	 * history item to this work item (if lastScanTimestamp lies between two history
	 * items, handle the older history item as the current state).
	 *
	 * For new work items (not existing in any scan store), add their initial state
	 * (single issue with earliest timestamp, replaces the modification timestamp
	 * with {@link #initialTimestamp}) and all changes that occurred after that
	 * state.
	 */
	private List<MelnevoIssue> retrieveIssueHistory(List<WorkItem> workItems, long lastScanTimestamp)
			throws StorageException {
		List<MelnevoIssue> issues = new ArrayList<>();

		// Decided once for the whole batch, so each item is looked up in this set instead of
		// querying the store again.
		Set<String> newIssues = filterToUnknownIssues(
				CollectionUtils.map(workItems, workItem -> Long.toString(workItem.id)));

		for (WorkItem workItem : workItems) {
			try {
				WorkItem.History history = api.fetchWorkItemHistory(workItem.id,
						customFields.extractFirstList());
				// Without a history the current state is still reported, so the item is not lost;
				// a failed fetch, in contrast, skips the item entirely.
				if (history == null) {
					LOGGER.error("Not history returned for work item " + workItem.id + ". Continuing with other items.");
					issues.add(convertIssue(workItem));
					continue;
				}

				processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, issues);
			} catch (BugTrackerException e) {
				LOGGER.error("Failed to fetch history of work item " + workItem.id
						+ ". Continuing with other items.", e);
			}
		}
		return issues;
	}

	private void processAndAddWorkItemHistory(WorkItem workItem, WorkItem.History history,
			Set<String> newIssues, long lastScanTimestamp, List<MelnevoIssue> issues) {
		Optional<WorkItem> startItem = Optional.empty();
		long boundaryTimestamp;

		// new work item: add changes starting from an artificial 'initial' issue with
		// bounding modification timestamp
		if (newIssues.contains(Long.toString(workItem.id))) {
			// New issues are anchored at initialTimestamp: history entries at or after it are
			// reported as they are, and the latest earlier entry becomes the initial state.
			boundaryTimestamp = initialTimestamp;
			// latest work item with timestamp older than initialTimestamp
			startItem = history.itemHistory.stream()
					.filter(item -> item.getModificationTimestamp() < boundaryTimestamp)
					.max(Comparator.comparingLong(WorkItem::getModificationTimestamp));
		} else {
			// old work item: add changes younger than lastScanTimestamp
			boundaryTimestamp = lastScanTimestamp;
		}

		// map all newer entries, excluding older ones
		issues.addAll(CollectionUtils.filterAndMap(history.itemHistory,
				item -> item.getModificationTimestamp() >= boundaryTimestamp, RtcIssueSynchronizer::convertIssue));

		// add artificial 'initial' issue as described above if it exists
		if (startItem.isPresent()) {
			// The start item is stamped with initialTimestamp rather than its own older time, so
			// the initial state sits exactly on the boundary.
			issues.add(convertIssue(startItem.get(), initialTimestamp));
		}
	}
}
