package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.TrackerWebService_types.Change;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestRevisionCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemToRequirementResolvingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility class for creating requirement histories from a given polarion work item. Requests the change history from
 * Polarion and creates {@link Requirement} and {@link PairList} instances from it.
 */
public class PolarionRequirementHistoryProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	private final RequirementsHistoryIndex requirementsHistoryIndex;
	private final PolarionLatestRevisionCacheSupport latestRevisionCacheSupport;
	private final PolarionServiceClient polarionClient;
	private final String workItemBaseUrl;
	private final PolarionImportConfiguration configuration;

	public PolarionRequirementHistoryProvider(RequirementsHistoryIndex requirementsHistoryIndex,
			RequirementsLatestRevisionCacheIndex requirementsLatestRevisionCacheIndex,
			PolarionServiceClient polarionClient, String workItemBaseUrl, PolarionImportConfiguration configuration) {
		this.requirementsHistoryIndex = requirementsHistoryIndex;
		this.latestRevisionCacheSupport = new PolarionLatestRevisionCacheSupport(
				requirementsLatestRevisionCacheIndex);
		this.polarionClient = polarionClient;
		this.workItemBaseUrl = workItemBaseUrl;
		this.configuration = configuration;
	}

	/**
	 * Requests and generates requirement history from given work items and stores these requirements histories to
	 * the database.
	 *
	 * @param requirementItems work items for which the history should be fetched
	 * @param possibleStatuses the possible statuses of the work items
	 */
	public void createOrUpdateRequirementHistories(List<WorkItem> requirementItems,
			Map<String, String> possibleStatuses) throws StorageException {
		// Map from work item id to latest stored revision; updated in place while histories are
		// fetched.
		Map<String, String> latestRevisionById = latestRevisionCacheSupport
				.retrieveLatestKnownRevisions(requirementItems);
		PairList<Long, Requirement> requirementsWithLastUpdatedTimestamps = new PairList<>();
		for (WorkItem requirementItem : requirementItems) {
			PairList<Long, Requirement> requirementWithLastUpdatedTimestamp = generateRequirementHistory(requirementItem,
					latestRevisionById, possibleStatuses);
			requirementsWithLastUpdatedTimestamps.addAll(requirementWithLastUpdatedTimestamp);
		}

		// The revision cache is stored only after the requirements, so a storage failure leaves
		// the old revisions and they are fetched again next time.
		requirementsHistoryIndex.storeRequirements(requirementsWithLastUpdatedTimestamps);
		latestRevisionCacheSupport.storeLatestKnownRevisions(latestRevisionById);
	}

	/**
	 * Generates requirement history from given work item. Only revisions newer than the latest known revision are
	 * fetched; if the history cannot be fetched, the current state of the work item is used.
	 *
	 * @param workItem current work item from Polarion server
	 * @param possibleStatuses the possible statuses of the work items
	 */
	private PairList<Long, Requirement> generateRequirementHistory(WorkItem workItem,
			Map<String, String> latestKnownRevisionById, Map<String, String> possibleStatuses) {
		String workItemUri = workItem.getUri();
		try {
			Change[] workItemHistory = polarionClient.getWorkItemChangeHistory(workItemUri);
			List<WorkItem> workItemInRevisions = new ArrayList<>();
			String newestFetchedRevision = null;
			for (Change change : workItemHistory) {
				// Revisions are compared as integers, so "10" counts as newer than "9"; a
				// non-numeric revision throws NumberFormatException.
				if (!latestKnownRevisionById.containsKey(workItem.getId()) ||
						Integer.parseInt(latestKnownRevisionById.get(workItem.getId())) <
								Integer.parseInt(change.getRevision())) {
					WorkItem workItemInRevision = polarionClient.getWorkItemInRevision(workItemUri, change.getRevision(),
							configuration.getAllFieldIdsToBeFetched());
					workItemInRevisions.add(workItemInRevision);
					// Assumes changes come in ascending revision order, so the last stored value
					// is the newest.
					newestFetchedRevision = change.getRevision();
				}
			}
			if (newestFetchedRevision != null) {
				latestKnownRevisionById.put(workItem.getId(), newestFetchedRevision);
			}
			return PolarionWorkItemToRequirementResolvingUtils
					.buildRequirementsWithLastUpdatedTimestamp(workItemInRevisions, possibleStatuses,
							workItemBaseUrl, configuration);
		} catch (PolarionServerException e) {
			// On failure only the current state is stored, and the cached revision stays unchanged
			// for this item.
			LOGGER.warn("Could not generate history for the requirement " + workItemUri + ". Skipping to next requirement.", e);
			return PairList.from(workItem.getUpdated().getTimeInMillis(),
					PolarionWorkItemToRequirementResolvingUtils
							.buildRequirement(workItem, possibleStatuses, workItemBaseUrl, configuration));
		}
	}
}
