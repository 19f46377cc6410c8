package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.TrackerWebService_types.Change;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestRevisionCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemToRequirementResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionExtractionField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides the history of work items by fetching every revision newer than the
 * latest known revision.
 */
public class PolarionRequirementHistoryProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	private final RequirementsHistoryIndex requirementsHistoryIndex;
	private final PolarionLatestRevisionCacheSupport latestRevisionCacheSupport;
	private final PolarionServiceClient polarionClient;
	private final String workItemBaseUrl;

	public PolarionRequirementHistoryProvider(RequirementsHistoryIndex requirementsHistoryIndex,
			RequirementsLatestRevisionCacheIndex requirementsLatestRevisionCacheIndex,
			PolarionServiceClient polarionClient, String workItemBaseUrl) {
		this.requirementsHistoryIndex = requirementsHistoryIndex;
		this.latestRevisionCacheSupport = new PolarionLatestRevisionCacheSupport(requirementsLatestRevisionCacheIndex);
		this.polarionClient = polarionClient;
		this.workItemBaseUrl = workItemBaseUrl;
	}

	/**
	 * Creates or updates the history containing all requirements at every change
	 * timestamp of the latest known revision compared to the latest revision on the
	 * Polarion server.
	 *
	 * Calculating the history is not stateless, we update the
	 * `latestKnownRevisionById` map in the process, to not only save the timestamps
	 * of the last know update of a work item, but also save the revision numer of
	 * that timestamp. This is needed for the next polling step.
	 */
	public void createOrUpdateRequirementHistories(List<WorkItem> requirementItems,
			Map<String, String> possibleStatuses) throws StorageException {
		// This map is changed while the history is built and stored only at the end, so a storage
		// failure before that leaves the cached revisions unchanged.
		Map<String, String> latestRevisionById = latestRevisionCacheSupport
				.retrieveLatestKnownRevisions(requirementItems);
		PairList<Long, Requirement> requirementsWithLastUpdatedTimestamps = new PairList<>();
		for (WorkItem requirementItem : requirementItems) {
			PairList<Long, Requirement> requirementWithLastUpdatedTimestamp = generateRequirementHistory(requirementItem,
					latestRevisionById,
					possibleStatuses);
			requirementsWithLastUpdatedTimestamps.addAll(requirementWithLastUpdatedTimestamp);
		}
		// Histories are stored before the revision cache, so a failure between the two leads to
		// the same revisions being fetched again next time.
		requirementsHistoryIndex.storeRequirements(requirementsWithLastUpdatedTimestamps);
		latestRevisionCacheSupport.storeLatestKnownRevisions(latestRevisionById);
	}

	private PairList<Long, Requirement> generateRequirementHistory(WorkItem workItem,
			Map<String, String> latestKnownRevisionById, Map<String, String> possibleStatuses) {
		String workItemUri = workItem.getUri();
		String knownRevision = latestKnownRevisionById.get(workItem.getId());
		try {
			Change[] workItemHistory = polarionClient.getWorkItemChangeHistory(workItemUri);
			List<WorkItem> workItemInRevisions = new ArrayList<>();
			for (Change change : workItemHistory) {
				// Revisions are compared as integers; a non-numeric revision throws
				// NumberFormatException, which is not caught here. With no known revision, every
				// change is fetched.
				if (!latestKnownRevisionById.containsKey(workItem.getId())
						|| Integer.parseInt(latestKnownRevisionById.get(workItem.getId())) < Integer
								.parseInt(change.getRevision())) {
					WorkItem workItemInRevision = polarionClient.getWorkItemInRevision(workItemUri,
							change.getRevision(),
							EPolarionExtractionField.valuesAsArray());
					workItemInRevisions.add(workItemInRevision);
					// Records the newest revision processed; this assumes the history comes in
					// ascending order, otherwise a lower revision would overwrite a higher one.
					latestKnownRevisionById.put(workItem.getId(), change.getRevision());
				}
			}
			// If nothing is newer than the known revision, the list is empty and the item adds no
			// history entries.
			return PolarionWorkItemToRequirementResolvingUtils.buildRequirementsWithLastUpdatedTimestamp(workItemInRevisions, possibleStatuses,
					workItemBaseUrl);
		} catch (PolarionServerException e) {
			LOGGER.warn("Could not generate history for the requirement " + workItemUri
					+ ". Skipping to next requirement.", e);
			if (knownRevision == null) {
				latestKnownRevisionById.remove(workItem.getId());
			} else {
				latestKnownRevisionById.put(workItem.getId(), knownRevision);
			}
			// fallback without change history: only the current state at its last update
			return PairList.from(workItem.getUpdated().getTimeInMillis(),
					PolarionWorkItemToRequirementResolvingUtils.buildRequirement(workItem, possibleStatuses, workItemBaseUrl));
		}
	}

}
