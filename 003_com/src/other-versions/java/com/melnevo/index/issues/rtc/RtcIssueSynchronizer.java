package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.MelnevoIssueSynchronizerBase;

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
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Issue synchronizer for Rational Team Concert repositories.
 * <p>
 * This class reports the work item to Melnevo including every time stamp when the work item changed, so changes to
 * old entries in the RTC system will also be retrieved.
 * <p>
 * This class additionally needs the project id to read the work items. This is the long UUID like identifier normally
 * displayed in the URL.
 */
public class RtcIssueSynchronizer extends MelnevoIssueSynchronizerBase {

	/** {@link Logger} instance to use. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the field filter step parameter. */
	static final String FIELD_FILTER_PARAMETER = "field-filter";

	/** The query string field filter. */
	@StepParameter(FIELD_FILTER_PARAMETER)
	private String additionalFieldFilter;

	/** Group name of closed states */
	private static final String CLOSED_STATE_GROUP = "closed";

	/** Rtc workitem api, responsible for communicating with rtc and getting files */
	private RtcWorkItemApi api;

	/**
	 * The client must exist before any retrieval runs, so a malformed URL fails here as a
	 * BugTrackerException instead of later on first use.
	 */
	@Override
	protected void init() throws BugTrackerException {
		try {
			api = new RtcWorkItemApi(url, userName, password);
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid URL provided: " + url, e);
		}

		determineStandardFieldTypeMappings();
	}

	private void determineStandardFieldTypeMappings() {
		// created and updated are date fields
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Both the work item query and each history request use only the first list of the
		// configured custom fields.
		List<WorkItem> workItems =
				api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
						customFields.extractFirstList(), additionalFieldFilter);

		reportNewIssues(retrieveIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * Converts the work item into the format used by Melnevo to work with diverse issue trackers.
	 * <p>
	 * This overloaded version keeps the modification timestamp of the work item.
	 */
	private static MelnevoIssue convertIssue(WorkItem workItem) {
		// Passing -1 keeps the item's own modification timestamp, because only positive overrides
		// are applied.
		return convertIssue(workItem, -1L);
	}

	/**
	 * Converts the work item into the format used by Melnevo to work with diverse issue trackers.
	 * <p>
	 * This overloaded version allows overwriting the modification timestamp with a (current) timestamp.
	 */
	private static MelnevoIssue convertIssue(WorkItem workItem, long overrideModificationTimestamp) {
		List<String> additionalFieldNames =
				CollectionUtils.map(workItem.getAllCustomAttributes(), extension -> extension.displayName);
		List<String> additionalFieldValues =
				CollectionUtils.map(workItem.getAllCustomAttributes(), extension -> extension.displayValue);
		// An unassigned owner is reported as null, never as the owner's placeholder name.
		String assignee = workItem.owner.name;
		if (workItem.owner.isUnassigned()) {
			assignee = null;
		}
		long modificationTimestamp = workItem.getModificationTimestamp();
		// Only a positive value replaces the timestamp, so 0 or -1 keeps the item's own time.
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}
		return new MelnevoIssue(Long.toString(workItem.id), workItem.summary, assignee, workItem.creator.name,
				workItem.description, workItem.getCreationTimestamp(), modificationTimestamp, workItem.state.name,
				workItem.state.group.equals(CLOSED_STATE_GROUP), workItem.href, additionalFieldNames,
				additionalFieldValues, null);
	}

	/**
	 * Retrieves the entire history of issues first time we retrieve an issue (that is, it was added and modified after
	 * initial scan timestamp). Only fetches the current issue state for issues that were added prior.
	 */
	private List<MelnevoIssue> retrieveIssueHistory(List<WorkItem> workItems, long lastScanTimestamp)
			throws StorageException {
		List<MelnevoIssue> issues = new ArrayList<>();
		// Computed once for the whole batch so the known/unknown decision is made against the
		// index state from before this report.
		Set<String> newIssues = filterToUnknownIssues(CollectionUtils.map(workItems, item -> Long.toString(item.id)));
		for (WorkItem workItem : workItems) {
			try {
				WorkItem.History history = api.fetchWorkItemHistory(workItem.id, customFields.extractFirstList());
				// If a history is missing, only the current state is reported, so intermediate
				// changes of that item are lost for this scan.
				if (history == null) {
					// Without a history, continue with reporting the current state of this item.
					LOGGER.error("Not history returned for work item " + workItem.id
							+ ". Continuing with other items.");
					issues.add(convertIssue(workItem));
					continue;
				}
				processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, issues);
			} catch (BugTrackerException e) {
				// A failed item is skipped entirely, so one failing history request does not abort
				// the whole batch.
				LOGGER.error(
						"Failed to fetch history of work item " + workItem.id + ". Continuing with other items.", e);
			}
		}
		return issues;
	}

	/**
	 * Filters and adds work items within the given history based on timestamps and whether they were newly added or
	 * already known
	 */
	private void processAndAddWorkItemHistory(WorkItem workItem, WorkItem.History history, Set<String> newIssues,
			long lastScanTimestamp, List<MelnevoIssue> issues) {
		Optional<WorkItem> startItem = Optional.empty();
		long boundaryTimestamp;
		// New issues are replayed from the initial scan timestamp; known issues only from the last
		// scan, so revisions already indexed are not reported again.
		if (newIssues.contains(Long.toString(workItem.id))) {
			boundaryTimestamp = initialTimestamp;
			// remember the most recent change that occurred before the initial scan so we can report the state
			// after the latest change that occurred before the initial scan.
			startItem = history.itemHistory.stream().filter(item -> item.getModificationTimestamp() < boundaryTimestamp)
					.max(Comparator.comparingLong(WorkItem::getModificationTimestamp));
		} else {
			boundaryTimestamp = lastScanTimestamp;
		}
		// The boundary is inclusive, so a revision stamped exactly at the boundary is reported.
		issues.addAll(CollectionUtils.filterAndMap(history.itemHistory,
				item -> item.getModificationTimestamp() >= boundaryTimestamp, RtcIssueSynchronizer::convertIssue));
		// The latest state before the initial scan is reported as of the initial timestamp. For
		// example, with initial time 100 and revisions at 40 and 70, the one at 70 is reported
		// stamped 100.
		if (startItem.isPresent()) {
			issues.add(convertIssue(startItem.get(), initialTimestamp));
		}
	}
}
