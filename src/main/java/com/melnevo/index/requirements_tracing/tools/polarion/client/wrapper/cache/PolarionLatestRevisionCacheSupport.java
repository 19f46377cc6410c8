/*
 * Reads and writes the latest known revision of work items in the revision cache index. Both
 * directions convert a work item ID to an internal ID built from the connector ID, so a revision
 * stored for a work item is found again under the same ID on the next read.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache;

import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A {@link PolarionLatestRevisionCacheSupport} provides support for the {@link SpecItemLatestRevisionCacheIndex},
 * in order to retrieve the caching state for every requirement.
 */
public class PolarionLatestRevisionCacheSupport {

	private final SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;
	private final String connectorId;

	public PolarionLatestRevisionCacheSupport(
			SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex,
			String connectorId) {
		this.specItemLatestRevisionCacheIndex = specItemLatestRevisionCacheIndex;
		this.connectorId = connectorId;
	}

	/**
	 * Takes a list with work items and retrieves their last known revision.
	 */
	public Map<String, String> retrieveLatestKnownRevisions(List<WorkItem> workItems) throws StorageException {
		Map<String, String> latestKnownRevisionsById = new HashMap<>();
		// Values are paired with work items by position below, so the i-th returned value is taken
		// as the revision of the i-th work item.
		List<String> latestKnownRevisions = specItemLatestRevisionCacheIndex.getValues(
				workItems.stream().map(workItem -> computeInternalId(workItem.getId())).collect(Collectors.toList()));
		for (int i = 0; i < workItems.size(); i++) {
			String latestKnownRevision = latestKnownRevisions.get(i);
			// Work items without a cached revision get no entry, so callers see the key as absent
			// and choose their own default.
			if (latestKnownRevision != null) {
				latestKnownRevisionsById.put(workItems.get(i).getId(), latestKnownRevision);
			}
		}
		return latestKnownRevisionsById;
	}

	public void storeLatestKnownRevisions(Map<String, String> latestRevisionById) throws StorageException {
		// Collectors.toMap throws IllegalStateException if two work item IDs yield the same
		// internal ID.
		Map<String, String> latestRevisionByInternalId = latestRevisionById.entrySet().stream()
				.collect(Collectors.toMap(entry -> computeInternalId(entry.getKey()), Map.Entry::getValue));
		specItemLatestRevisionCacheIndex.storeLatestRevisions(latestRevisionByInternalId);
	}

	private String computeInternalId(String workItemId) {
		return MelnevoIssue.MelnevoIssueId.computeInternalId(connectorId, workItemId);
	}

}
