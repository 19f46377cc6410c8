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
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for the RTC issue and history synchronizer. Contains some helper methods.
 */
public abstract class RtcSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The parameter name for the expression used to filter work items by their fields. */
	public static final String FIELD_FILTER_PARAMETER = "field-filter";

	/** The field name for the item types to filter. */
	public static final String ITEM_TYPE_PARAMETER_NAME = "item-type";

	/** Additional field filter expression */
	@StepParameter(FIELD_FILTER_PARAMETER)
	protected String additionalFieldFilter;

	/** The issue state group of closed items. */
	protected static final String CLOSED_STATE_GROUP = "closed";

	/** The API instance to interact with RTC. */
	protected RtcWorkItemApi api;

	@Override
	protected void init() throws BugTrackerException {
		try {
			// The API can be replaced later through setApi, for example with a prepared instance.
			setApi(new RtcWorkItemApi(url, userName, password));
		} catch (URISyntaxException e) {
			// Only URL parsing can fail here, because no request is sent while the API is being
			// built.
			throw new BugTrackerException("Invalid URL provided: " + url, e);
		}
		// Runs after the API is set, so the standard date fields are mapped before any items are
		// parsed.
		determineStandardFieldTypeMappings();
	}

	/** Setter to allow for replacing the API. */
	protected void setApi(RtcWorkItemApi api) {
		this.api = api;
	}

	/** Adds mappings for standard RTC fields which we parse with a defined data type. */
	protected void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/** Retrieves issues, the issue detail and the history for the given issue IDs. */
	protected List<T> retrieveIssueHistory(List<WorkItem> workItems, long lastScanTimestamp, List<String> workItemLinks)
			throws StorageException {
		List<T> issues = new ArrayList<>();
		// This is computed once for the whole batch, so every item already known before this scan
		// uses the last scan timestamp as its boundary.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(
				CollectionUtils.map(workItems, item -> Long.toString(item.id)));

		for (WorkItem workItem : workItems) {
			try {
				// One request is sent per work item, so the cost of a scan grows linearly with the
				// number of modified items.
				List<WorkItem> history = api.fetchWorkItemHistory(workItem.id, customFields, workItemLinks);
				if (history == null) {
					// A null history still reports the current version, so the item is not lost
					// from this scan.
					LOGGER.error("No history returned for work item " + workItem.id
							+ ". Continuing with other items.");

					// Also report the current version of the item in this case.
					issues.add(createIssue(workItem, connectorId));
					continue;
				}
				processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, issues);

			} catch (BugTrackerException e) {
				// A failing item is skipped without being reported, and the remaining items are
				// still processed.
				LOGGER.error("Failed to fetch history of work item " + workItem.id
						+ ". Continuing with other items.", e);
			}
		}
		return issues;
	}

	/**
	 * Handles and adds the work item history entries per work item.
	 */
	private void processAndAddWorkItemHistory(WorkItem workItem, List<WorkItem> history, Set<String> newIssues,
											  long lastScanTimestamp, List<T> issues) {
		Optional<WorkItem> startItem = Optional.empty();
		long boundaryTimestamp;
		// New items take their boundary from the initial timestamp; known items only add versions
		// since the last scan.
		if (newIssues.contains(Long.toString(workItem.id))) {
			// Example: with an initial timestamp of 1000 and versions at 900, 950 and 1200, the
			// 950 version is also emitted, stamped at 1000.
			boundaryTimestamp = initialTimestamp;

			// Get the most recent version before the initial timestamp
			startItem = history.stream()
					.filter(item -> item.getModificationTimestamp() < boundaryTimestamp)
					.max(Comparator.comparingLong(WorkItem::getModificationTimestamp));
		} else {
			boundaryTimestamp = lastScanTimestamp;
		}

		// Filter to timestamps after the boundary and map to issues
		issues.addAll(CollectionUtils.filterAndMap(history,
				item -> item.getModificationTimestamp() >= boundaryTimestamp,
				issue -> {
					// The history entry matching the current version is replaced by the current work item
					if (issue.getModificationTimestamp() == workItem.getModificationTimestamp()) {
						// Exact timestamp equality selects the live item, so the current state
						// replaces that history copy.
						return createIssue(workItem, connectorId);
					}
					return createIssue(issue, connectorId);
				}));

		// Handle the special case: create issue at initial timestamp with version before initial timestamp
		startItem.ifPresent(item -> issues.add(createIssue(item, connectorId, initialTimestamp)));
	}

	/** Creates a {@link MelnevoIssue} or a specialized sub-class for a given work item, with the modification
	 * timestamp of the work item. */
	private T createIssue(WorkItem workItem, String connectorId) {
		// A value of -1 is not positive, so the item keeps its own modification timestamp.
		return createIssue(workItem, connectorId, -1);
	}

	/** Creates a {@link MelnevoIssue} or a specialized sub-class for a given work item, allowing to override the
	 * modification timestamp. */
	protected abstract T createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp);

	/** Returns the defined item types which should be synchronized. */
	protected abstract Set<String> getItemTypes();

}
