package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache;

import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A {@link PolarionLatestUpdateCacheSupport} provides support for the {@link SpecItemIndex},
 * in order to determine requirements updated after their latest known update.
 */
public class PolarionLatestUpdateCacheSupport {

	private final SpecItemIndex specItemIndex;
	private final String connectorId;

	public PolarionLatestUpdateCacheSupport(SpecItemIndex specItemIndex, String connectorId) {
		this.specItemIndex = specItemIndex;
		this.connectorId = connectorId;
	}

	/**
	 * Takes a list with work items and compares their updated timestamps against the timestamps that
	 * are already known from earlier polling. If the lastUpdated timestamp of a work item is more recent than the
	 * timestamp determined during last polling, then it has been changed after that polling and needs to be updated.
	 * Returns a filtered list only containing work items, which have changed after the last polling.
	 */
	public List<WorkItem> determineWorkItemsUpdatedAfterLatestPolling(List<WorkItem> specItems) throws StorageException {
		List<MelnevoIssue.MelnevoIssueId> existingSpecItemIds = specItems.stream()
				.map(WorkItem::getId)
				.map(externalId -> new MelnevoIssue.MelnevoIssueId(connectorId, externalId))
				.collect(Collectors.toList());

		// Null lookups stand for items unknown to the index and are dropped before building the
		// map.
		Map<MelnevoIssue.MelnevoIssueId, Long> existingSpecItemIdsByLastUpdatedTimestamp =
				specItemIndex.getIssues(existingSpecItemIds).stream()
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(MelnevoIssue::getId, MelnevoIssue::getUpdated));

		List<WorkItem> workItemsUpdatedAfterLatestPolling = new ArrayList<>();
		for (WorkItem workItem : specItems) {
			// Unknown items default to Long.MIN_VALUE, so they are always treated as updated and
			// returned.
			long latestUpdateKnownToMelnevo = existingSpecItemIdsByLastUpdatedTimestamp.getOrDefault(
					new MelnevoIssue.MelnevoIssueId(connectorId, workItem.getId()), Long.MIN_VALUE);
			// Equal timestamps count as already known; only a strictly newer update time, e.g.
			// 1001 against a stored 1000, keeps the item.
			if (latestUpdateKnownToMelnevo >= workItem.getUpdated().getTimeInMillis()) {
				continue;
			}
			workItemsUpdatedAfterLatestPolling.add(workItem);
		}
		return workItemsUpdatedAfterLatestPolling;
	}

}
