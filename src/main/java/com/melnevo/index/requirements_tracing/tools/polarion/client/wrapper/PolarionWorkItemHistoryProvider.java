package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.FieldDiff;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestRevisionCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The {@link PolarionWorkItemHistoryProvider} holds the responsibility
 * taking initial and incremental work item objects (not only work item IDs) and determining their revision histories.
 */
public class PolarionWorkItemHistoryProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SpecItemIndex specItemIndex;
	private final SpecItemHistoryIndex specItemHistoryIndex;
	private final PolarionLatestRevisionCacheSupport latestRevisionCacheSupport;
	private final PolarionServiceClient polarionClient;
	private final String workItemBaseUrl;
	private final PolarionImportConfiguration configuration;

	/**
	 * Work items whose links (with an included link role) were added or removed by a processed change. Their state in
	 * the revision of that change is added to the history as well.
	 */
	private final Set<LinkedWorkItemChange> additionalChangedWorkItems = new HashSet<>();

	public PolarionWorkItemHistoryProvider(SpecItemIndex specItemIndex, SpecItemHistoryIndex specItemHistoryIndex,
										   SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex,
										   PolarionServiceClient polarionClient, String workItemBaseUrl,
										   PolarionImportConfiguration configuration) {
		this.specItemIndex = specItemIndex;
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.latestRevisionCacheSupport =
				new PolarionLatestRevisionCacheSupport(specItemLatestRevisionCacheIndex, configuration.getConnectorId());
		this.polarionClient = polarionClient;
		this.workItemBaseUrl = workItemBaseUrl;
		this.configuration = configuration;
	}

	/**
	 * Determines the revision histories of the given work items, starting after their latest known revision, as well
	 * as the history entries of linked work items whose links changed. The results are stored in the
	 * {@link SpecItemHistoryIndex} and the latest known revisions are updated. If the history of a single work item
	 * cannot be retrieved, only its current state is stored and the processing continues with the next work item.
	 */
	public void createOrUpdateWorkItemHistories(List<WorkItem> workItems, Map<String, String> possibleStatuses)
			throws StorageException {
		Map<String, String> latestKnownRevisionByWorkItemId = latestRevisionCacheSupport.retrieveLatestKnownRevisions(workItems);
		PairList<Long, SpecItem> itemsWithLastUpdatedTimestamps = new PairList<>();
		for (WorkItem workItem : workItems) {
			PairList<Long, SpecItem> itemWithLastUpdatedTimestamp =
					generateWorkItemHistory(workItem, latestKnownRevisionByWorkItemId, possibleStatuses);
			itemsWithLastUpdatedTimestamps.addAll(itemWithLastUpdatedTimestamp);
		}
		// Must run after all work items are processed, because that processing fills
		// additionalChangedWorkItems.
		itemsWithLastUpdatedTimestamps.addAll(generateLinkedWorkItemHistory(possibleStatuses));
		// History entries are stored before the revisions are cached, so a storage failure leaves
		// the old cache and the changes are fetched again next run.
		specItemHistoryIndex.storeSpecItems(itemsWithLastUpdatedTimestamps);
		latestRevisionCacheSupport.storeLatestKnownRevisions(latestKnownRevisionByWorkItemId);
	}

	private PairList<Long, SpecItem> generateWorkItemHistory(WorkItem workItem,
														   Map<String, String> latestKnownRevisionByWorkItemId,
														   Map<String, String> possibleStatuses) {
		String workItemUri = workItem.getUri();
		try {
			Change[] workItemHistory = polarionClient.getWorkItemChangeHistory(workItemUri,
					configuration.getCustomFieldConfiguration().getIgnoredFields());
			List<WorkItem> workItemInRevisions = new ArrayList<>();
			List<WorkItem> createdWorkItems = new ArrayList<>();
			String revisionToCache = null;
			// A work item with no cached revision gets -1, so every change passes the revision
			// check and only the initial timestamp can skip it.
			int latestKnownRevision = Integer.parseInt(latestKnownRevisionByWorkItemId.getOrDefault(workItem.getId(), "-1"));
			for (Change change : workItemHistory) {
				if (shouldSkipChange(latestKnownRevision, change)) {
					continue;
				}
				WorkItem workItemInRevision =
						polarionClient.getWorkItemInRevision(workItemUri, change.getRevision(),
								configuration.getAllFieldIdsToBeFetched());
				workItemInRevisions.add(workItemInRevision);
				if (change.isCreation()) {
					createdWorkItems.add(workItemInRevision);
				}
				// Overwritten on each processed change, so the value cached once the history is built
				// ends as the revision of the last change that was not skipped.
				revisionToCache = change.getRevision();
				// Linked work items collected here are fetched only after all work items are
				// processed, in generateLinkedWorkItemHistory.
				investigateFieldChanges(change);
			}
			// If no change was processed and no revision was cached, the current work item stands
			// in for the history and the last change's revision is cached so the next run starts
			// after it.
			if (workItemHistory.length > 0 && revisionToCache == null
					&& !latestKnownRevisionByWorkItemId.containsKey(workItem.getId())) {
				workItemInRevisions.add(workItem);
				int lastRevisionIndex = workItemHistory.length - 1;
				revisionToCache = workItemHistory[lastRevisionIndex].getRevision();
			}

			// Runs even when the history is empty or the fetch above yielded nothing, so at least
			// the current state is always returned.
			ensureLatestRevisionIsPresent(workItem, workItemInRevisions);
			PairList<Long, SpecItem> result = PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(
					workItemInRevisions, possibleStatuses, workItemBaseUrl, configuration, createdWorkItems);
			if (revisionToCache != null) {
				latestKnownRevisionByWorkItemId.put(workItem.getId(), revisionToCache);
			}
			return result;
		} catch (PolarionServerException e) {
			LOGGER.warn("Could not generate history for the work item {}. Skipping to next work item.", workItemUri, e);
		} catch (RuntimeException e) {
			// Do not rethrow. We don't want to stop the whole process, if one single work item fails.
			LOGGER.error(
					"Unexpected failure, while generating history for work item {}. Skipping to next work item.",
					workItemUri, e);
		}

		// Fallback, if the history could not be loaded properly.
		SpecItem specItem =
				PolarionWorkToSpecItemResolvingUtils
						.buildSpecItem(workItem, configuration.getConnectorId(), possibleStatuses, workItemBaseUrl, configuration);
		// The single entry is keyed by the work item's current update time.
		return PairList.from(workItem.getUpdated().getTimeInMillis(), specItem);
	}

	private void investigateFieldChanges(Change change) {
		for (FieldDiff diff : change.getDiffs()) {
			if (EPolarionDefaultWorkItemField.LINKED_WORK_ITEMS.getPolarionFieldName().equals(diff.getFieldName())) {
				// Both added and removed links count, since removing a link changes the linked
				// item as well.
				Stream.of(diff.getAdded(), diff.getRemoved()) // Added or removed links are changes of the linked work items as well
						.flatMap(Arrays::stream)
						.filter(LinkedWorkItem.class::isInstance)
						.map(LinkedWorkItem.class::cast)
						.filter(linkedWorkItem -> configuration.getResolvedIncludedPolarionWorkItemLinkRoles()
								.containsKey(linkedWorkItem.getRole().getId()))
						.map(LinkedWorkItem::getWorkItemURI)
						.map(wiu -> new LinkedWorkItemChange(wiu, change.getRevision(), change.getDate().toInstant()))
						.forEach(additionalChangedWorkItems::add);
			}
		}
	}

	/**
	 * Builds history entries for the linked work items in the revisions in which their links changed. Linked work
	 * items which are not yet known to the {@link SpecItemIndex} are skipped.
	 */
	private PairList<Long, SpecItem> generateLinkedWorkItemHistory(Map<String, String> possibleStatuses) throws StorageException {
		// The set is never cleared here, so entries from earlier calls on this instance are
		// processed again.
		List<WorkItem> workItems = new ArrayList<>(additionalChangedWorkItems.size());
		for (LinkedWorkItemChange additionalChangedWorkItem : additionalChangedWorkItems) {
			try {
				WorkItem itemInRevision =
						polarionClient.getWorkItemInRevision(additionalChangedWorkItem.getWorkItemUri(),
								additionalChangedWorkItem.getRevision(), configuration.getAllFieldIdsToBeFetched());
				final MelnevoIssue.MelnevoIssueId specItemId =
						new MelnevoIssue.MelnevoIssueId(configuration.getConnectorId(), itemInRevision.getId());
				if (specItemIndex.getIssue(specItemId) == null) {
					// Only items already known to the spec item index get a history entry.
					continue;
				}
				// The timestamp of the workItem object has to be updated in order to match the actual change date
				itemInRevision.getUpdated().setTimeInMillis(additionalChangedWorkItem.getChangeTimestamp().toEpochMilli());
				workItems.add(itemInRevision);
			} catch (PolarionServerException | RuntimeException e) {
				LOGGER.warn(
						"Could not generate work item history for linked work item {}, link will only be visible once the item was updated",
						additionalChangedWorkItem.getWorkItemUri());
			}
		}
		return PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(workItems, possibleStatuses,
				workItemBaseUrl, configuration, Collections.emptyList());
	}

	/**
	 * Value object identifying one linked work item at one revision; equality covers all three
	 * fields.
	 */
	private static class LinkedWorkItemChange {

		private final String workItemUri;
		private final String revision;
		private final Instant changeTimestamp;

		private LinkedWorkItemChange(String workItemUri, String revision, Instant changeTimestamp) {
			this.workItemUri = workItemUri;
			this.revision = revision;
			this.changeTimestamp = changeTimestamp;
		}

		private String getWorkItemUri() {
			return workItemUri;
		}

		private String getRevision() {
			return revision;
		}

		private Instant getChangeTimestamp() {
			return changeTimestamp;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			LinkedWorkItemChange that = (LinkedWorkItemChange) o;
			return Objects.equals(workItemUri, that.workItemUri) &&
					Objects.equals(revision, that.revision) &&
					Objects.equals(changeTimestamp, that.changeTimestamp);
		}

		@Override
		public int hashCode() {
			return Objects.hash(workItemUri, revision, changeTimestamp);
		}
	}

	/**
	 * Adds the given work item as the latest revision, if no revision was collected or the last collected revision is
	 * older than the given work item.
	 */
	private void ensureLatestRevisionIsPresent(WorkItem iWorkItem, List<WorkItem> workItems) {
		// Compares only with the last collected entry, so the list is expected to be ordered by
		// revision with the newest last.
		if (workItems.isEmpty()
				|| Objects.requireNonNull(CollectionUtils.getLast(workItems)).getUpdated().before(iWorkItem.getUpdated())) {
			workItems.add(iWorkItem);
		}
	}

	private boolean shouldSkipChange(int latestKnownRevision, Change change) {
		// Revisions are parsed as integers, so a non-numeric revision throws
		// NumberFormatException, which is caught as a RuntimeException by the caller.
		return latestKnownRevision >= Integer.parseInt(change.getRevision()) ||
				change.getDate().getTime().toInstant().isBefore(configuration.getInitialTimestamp());
	}
}
