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
 * Synchronizes {@link MelnevoIssue}s from a Jazz RTC server
 */
public class RtcIssueSynchronizer extends MelnevoIssueSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	static final String FIELD_FILTER_PARAMETER = "field-filter";

	/**
	 * The parameter used to hold a field filter.
	 */
	@StepParameter(value = FIELD_FILTER_PARAMETER)
	private String additionalFieldFilter;

	private static final String CLOSED_STATE_GROUP = "closed";

	/**
	 * Work item API access
	 */
	private RtcWorkItemApi api;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() throws BugTrackerException {
		try {
			// A malformed URL is rethrown as BugTrackerException with the URL in the message, so
			// callers only handle the tracker exception type.
			api = new RtcWorkItemApi(url, userName, password);
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid URL provided: " + url, e);
		}
		// Only reached once the API object exists; with an invalid URL no field mappings are
		// registered.
		determineStandardFieldTypeMappings();
	}

	/**
	 * Register date fields
	 */
	private void determineStandardFieldTypeMappings() {
		// Registers the two timestamp fields as DATE instead of leaving them untyped.
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void retrieveAndReportUpdatedIssues(
			long lastScanTimestamp) throws BugTrackerException, StorageException {
		// Only items modified since the last scan are fetched, restricted by the first list of
		// custom fields and the optional field filter.
		List<WorkItem> workItems = api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
				customFields.extractFirstList(), additionalFieldFilter);
		reportNewIssues(retrieveIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * Converts an RTC work item to a {@link MelnevoIssue}
	 */
	private static MelnevoIssue convertIssue(WorkItem workItem, String connectorId) {
		// -1 means no override, because only values greater than zero replace the work item's own
		// modification timestamp.
		return convertIssue(workItem, connectorId, -1);
	}

	/**
	 * Converts an RTC work item to a {@link MelnevoIssue}, overriding the modification timestamp
	 */
	private static MelnevoIssue convertIssue(WorkItem workItem, String connectorId,
			long overrideModificationTimestamp) {

		List<String> additionalFieldNames = CollectionUtils.map(workItem.getAllCustomAttributes(),
				extension -> extension.displayName);
		List<String> additionalFieldValues = CollectionUtils.map(workItem.getAllCustomAttributes(),
				extension -> extension.displayValue);
		String assignee = workItem.owner.name;
		// The case-insensitive "unassigned" placeholder owner becomes a null assignee instead of a
		// user name.
		if (workItem.owner.isUnassigned()) {
			assignee = null;
		}
		long modificationTimestamp = workItem.getModificationTimestamp();
		// Zero or negative keeps the parsed modification timestamp.
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}

		// The issue counts as closed exactly when the state group is "closed". Field names and
		// values are parallel lists built from the same attribute list, so index i in one matches
		// index i in the other.
		return new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, workItem.id + ""), workItem.summary,
				assignee, workItem.creator.name, workItem.description, workItem.getCreationTimestamp(),
				modificationTimestamp, workItem.state.name, workItem.state.group.equals(CLOSED_STATE_GROUP),
				workItem.href, additionalFieldNames, additionalFieldValues, (String) null);
	}

	/**
	 * Retrieves a full history of the given work items and expands it to a list of {@link MelnevoIssue}s. The last
	 * scan timestamp must be given for proper fallback behavior.
	 */
	private List<MelnevoIssue> retrieveIssueHistory(List<WorkItem> workItems,
			long lastScanTimestamp) throws StorageException {
		List<MelnevoIssue> issues = new ArrayList<>();

		// New ids are determined once for the whole batch, before any history is fetched, so every
		// item in this run is classified against the same index state.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(CollectionUtils.map(workItems, item -> item.id + ""));

		for (WorkItem workItem : workItems) {
			try {
				WorkItem.History history = api.fetchWorkItemHistory(workItem.id, customFields.extractFirstList());
				// Without a history, only the current state is reported, with its own modification
				// timestamp.
				if (history == null) {
					LOGGER.error("Not history returned for work item " + workItem.id + ". Continuing with other items.");
					issues.add(convertIssue(workItem, connectorId));
					continue;
				}

				processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, issues);
			} catch (BugTrackerException e) {
				// A failed history fetch drops this item from the run entirely, not even its
				// current state is reported.
				LOGGER.error("Failed to fetch history of work item " + workItem.id + ". Continuing with other items.", e);
			}
		}

		return issues;
	}

	/**
	 * Converts the given WorkItem and its History into {@link MelnevoIssue}s and adds them to the given list. Only
	 * history entries updated at or after the boundary timestamp are added. For new issues the boundary is the initial
	 * timestamp, and the last entry before it is added as well, with its modification timestamp set to the initial
	 * timestamp; for known issues the boundary is the last scan timestamp.
	 */
	private void processAndAddWorkItemHistory(WorkItem workItem, WorkItem.History history, Set<String> newIssues,
			long lastScanTimestamp, List<MelnevoIssue> issues) {

		Optional<WorkItem> startItem = Optional.empty();
		long boundaryTimestamp;

		// New issue example: with an initial timestamp of 1000 and entries at 800, 900 and 1200,
		// the entry at 1200 is kept as is and the entry at 900 is reported with timestamp 1000.
		// The entry at 800 is dropped.
		if (newIssues.contains(workItem.id + "")) {
			boundaryTimestamp = initialTimestamp;

			startItem = history.itemHistory.stream().filter(item -> item.getModificationTimestamp() < boundaryTimestamp)
					.max(Comparator.comparingLong(WorkItem::getModificationTimestamp));
		} else {
			// Known issues only get entries since the last scan. An entry exactly at the last scan
			// timestamp is included because the comparison is >=.
			boundaryTimestamp = lastScanTimestamp;
		}

		issues.addAll(CollectionUtils.filterAndMap(history.itemHistory, item -> item.getModificationTimestamp() >= boundaryTimestamp,
				i -> convertIssue(i, connectorId)));

		// The start entry is appended after the newer entries, so the list is not in time order.
		startItem.ifPresent(item -> issues.add(convertIssue(item, connectorId, initialTimestamp)));
	}
}
