package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionQueryBuilder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionWorkItemHistoryProvider;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestUpdateCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * Retrieves all work items of a given Polarion document and converts them to SolmeRio specification items.
 * Creates or updates the work item histories in {@link SpecItemHistoryIndex}
 * and {@link SpecItemLatestRevisionCacheIndex}.
 */
public class PolarionWorkItemImporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Initial Unix timestamp, meaning that work items are fetched regardless of their update time.
	 */
	private static final long INITIAL_TIMESTAMP = -1L;

	private final String workItemBaseUrl;
	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionServiceClient polarionClient;
	private final PolarionImportConfiguration configuration;

	public PolarionWorkItemImporter(PolarionImportConfiguration configuration) throws PolarionClientException {
		this(configuration, new PolarionServiceClient(configuration.getCredentials()));
	}

	@VisibleForTesting
	PolarionWorkItemImporter(PolarionImportConfiguration configuration, PolarionServiceClient serviceClient) {
		this.configuration = configuration;
		this.polarionClient = serviceClient;
		this.polarionDocumentLocation = configuration.getPolarionDocumentLocation();
		// The base URL ends with "id=", so each item's URL is formed by appending its work item
		// id.
		this.workItemBaseUrl = configuration.getCredentials().getUrl() +
				"#/project/" + polarionDocumentLocation.getProjectId() + "/workitem?id=";
	}

	/**
	 * Retrieves all work items from Polarion which have changed since the last import configured in the
	 * {@link SpecItemIndex concept index} using this importer's {@link PolarionImportConfiguration}
	 * and builds/updates history items for these work items. The updated concept index and the updated/newly built
	 * history items are stored in the given indexes.
	 *
	 * @throws PolarionServerException when loading work items fails.
	 */
	public void importWorkItems(SpecItemIndex specItemIndex,
								SpecItemHistoryIndex specItemHistoryIndex,
								SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex)
			throws PolarionServerException, StorageException {
		polarionClient.login();
		try {
			Module[] modules = extractMatchingModules(polarionClient.getModules(polarionDocumentLocation.getProjectId(),
					polarionDocumentLocation.getLocation()));
			Map<String, String> possibleStatuses =
					polarionClient.getWorkItemStatuses(polarionDocumentLocation.getProjectId());

			String connectorId = configuration.getConnectorId();
			long lastScanTimestamp = specItemIndex.getLastChange(connectorId).orElse(INITIAL_TIMESTAMP);
			// The start time is taken before any work items are queried, so an item changed while
			// this import runs is picked up again by the next import rather than missed.
			long currentImportStart = DateUtils.getNow().getTime();

			PolarionLatestUpdateCacheSupport latestUpdateCacheSupport = new PolarionLatestUpdateCacheSupport(
					specItemIndex, connectorId);

			List<WorkItem> filteredUpdatedItems = latestUpdateCacheSupport.determineWorkItemsUpdatedAfterLatestPolling(
					retrieveUpdatedWorkItems(modules, lastScanTimestamp));
			List<SpecItem> itemsAtLatestRevision =
					PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(filteredUpdatedItems,
							possibleStatuses, workItemBaseUrl, configuration, List.of()).extractSecondList();

			// Additional items are those that have been referenced by another item as a linked item but which haven't
			// been modified themselves. These items are also stored in the concept index to keep it consistent.
			List<SpecItem> additionalSpecItems = getAdditionalLinkedSpecItems(
					specItemIndex, modules, possibleStatuses, itemsAtLatestRevision);
			itemsAtLatestRevision.addAll(additionalSpecItems);
			specItemIndex.setIssues(itemsAtLatestRevision);

			PolarionWorkItemHistoryProvider itemHistoryProvider = new PolarionWorkItemHistoryProvider(specItemIndex,
					specItemHistoryIndex, specItemLatestRevisionCacheIndex, polarionClient, workItemBaseUrl,
					configuration);
			// Histories are built from the filtered updated items only, not from the additional
			// linked items, which are refreshed in the concept index but have no change of their
			// own.
			itemHistoryProvider.createOrUpdateWorkItemHistories(filteredUpdatedItems, possibleStatuses);
			// The last-change timestamp is stored only after the concept index holds the new
			// items and their histories are stored; if anything earlier throws, the next run
			// queries from the previous timestamp again.
			specItemIndex.setLastChange(connectorId, currentImportStart);
		} catch (PolarionServerException | StorageException e) {
			LOGGER.error("Failed to retrieve polarion work items", e);
			throw e;
		} finally {
			// The session is ended on both success and failure, including failures that are
			// rethrown after logging.
			polarionClient.endSession();
		}
	}

	/**
	 * Fetches and converts work items whose link targets changed because of the imported items,
	 * even though those items were not modified themselves.
	 */
	private List<SpecItem> getAdditionalLinkedSpecItems(SpecItemIndex specItemIndex, Module[] modules,
														Map<String, String> possibleStatuses,
														List<SpecItem> itemsAtLatestRevision)
			throws StorageException, PolarionServerException {
		Set<String> additionalWorkItemsToUpdate = getLinkedWorkItemsToUpdate(specItemIndex, itemsAtLatestRevision);

		List<WorkItem> additionalWorkItems = retrieveWorkItemsById(modules, additionalWorkItemsToUpdate);

		return PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(additionalWorkItems,
				possibleStatuses, workItemBaseUrl, configuration, List.of()).extractSecondList();
	}

	/**
	 * Returns a set of external ids of work items that might have changes to their updated links and therefore should
	 * be imported. A link is determined as changed if the same link role has a different number of target ids or the
	 * target id values change.
	 * <p>
	 * Returned set excludes given issues, because these have already been imported with the latest values.
	 *
	 * @throws StorageException if an error occurs while reading the {@link SpecItemIndex concept index}.
	 */
	private static Set<String> getLinkedWorkItemsToUpdate(SpecItemIndex specItemIndex,
														  List<SpecItem> itemsAtLatestRevision)
			throws StorageException {
		List<MelnevoIssue.MelnevoIssueId> itemsAtLatestRevisionIds = itemsAtLatestRevision.stream()
				.map(MelnevoIssue::getId).collect(Collectors.toList());
		List<SpecItem> currentItems = specItemIndex.getIssues(itemsAtLatestRevisionIds);
		// The zip pairs each stored item with the latest item at the same position, so the stored
		// list must follow the order of the id list.
		Set<String> additionalWorkItemsToUpdate = getWorkItemIdsWithUpdatedLinks(
				PairList.zip(currentItems, itemsAtLatestRevision));
		// exclude items that we intend to import anyway
		itemsAtLatestRevisionIds.stream().map(MelnevoIssue.MelnevoIssueId::getExternalId)
				.forEach(additionalWorkItemsToUpdate::remove);
		return additionalWorkItemsToUpdate;
	}

	/**
	 * Returns a set of external ids of work items that might have changes to their updated links. A link is determined
	 * as changed if the same link role has a different number of target ids or the target id values change.
	 *
	 * @param oldNewValues a pair list of old and new versions of the same spec items.
	 */
	private static Set<String> getWorkItemIdsWithUpdatedLinks(PairList<SpecItem, SpecItem> oldNewValues) {
		Set<String> linkedItemIdsDelta = new HashSet<>();
		for (Pair<SpecItem, SpecItem> oldNewValue : oldNewValues) {
			SpecItem oldItem = oldNewValue.getFirst();
			SpecItem newItem = oldNewValue.getSecond();
			// A missing old item counts as newly indexed, so every target it links to is treated
			// as changed.
			if (oldItem == null) {
				extractLinkedItemIds(newItem.getLinkedSpecItems().stream()).forEach(linkedItemIdsDelta::add);
				continue;
			} else if (newItem == null) {
				extractLinkedItemIds(oldItem.getLinkedSpecItems().stream()).forEach(linkedItemIdsDelta::add);
				continue;
			}
			// Roles from both versions are merged so that a role present on only one side is still
			// compared against an empty set.
			Set<String> linkRoles = Stream.of(oldItem, newItem).map(SpecItem::getLinkRoles)
					.flatMap(Collection::stream).collect(Collectors.toSet());
			for (String linkRole : linkRoles) {
				Set<String> oldLinkedItems = extractLinkedItemIds(Stream.of(oldItem.getLinkedSpecItems(linkRole)))
						.collect(Collectors.toSet());
				Set<String> newLinkedItems = extractLinkedItemIds(Stream.of(newItem.getLinkedSpecItems(linkRole)))
						.collect(Collectors.toSet());

				// The symmetric difference collects targets that were added to or removed from
				// this role. For example, old {A, B} and new {B, C} yield {A, C}, and both ends
				// must be refreshed.
				Sets.symmetricDifference(oldLinkedItems, newLinkedItems).copyInto(linkedItemIdsDelta);
			}
		}
		return linkedItemIdsDelta;
	}

	private static Stream<String> extractLinkedItemIds(Stream<List<MelnevoIssue.MelnevoIssueId>> itemsStream) {
		// A role with no links can yield a null list; those are skipped instead of failing in the
		// flat map.
		return itemsStream.filter(Objects::nonNull).flatMap(Collection::stream)
				.map(MelnevoIssue.MelnevoIssueId::getExternalId);
	}

	/**
	 * Retrieves work items of the document/module since the given scan timestamp.
	 */
	private List<WorkItem> retrieveUpdatedWorkItems(Module[] modules, long lastScanTimestamp)
			throws PolarionServerException {
		return fetchWorkItems(modules, lastScanTimestamp, null);
	}

	private List<WorkItem> retrieveWorkItemsById(Module[] modules, Set<String> itemIds)
			throws PolarionServerException {
		// An empty id set returns early. Otherwise the query would have no id restriction and
		// would fetch the whole module.
		if (itemIds.isEmpty()) {
			return Collections.emptyList();
		}

		// The initial timestamp disables the update-time restriction, so linked items are fetched
		// whether or not they changed recently.
		return fetchWorkItems(modules, INITIAL_TIMESTAMP, itemIds);
	}

	/**
	 * To be fetched, work items must have a non-{@code null} type that is specified in the corresponding
	 * {@link PolarionImportConfiguration configuration}.
	 */
	private List<WorkItem> fetchWorkItems(Module[] modules, long lastScanTimestamp, @Nullable Set<String> itemIds)
			throws PolarionServerException {
		List<WorkItem> result = new ArrayList<>();

		PairList<Module, PolarionServerException> failedModules = new PairList<>();
		boolean anyQueryHadSuccess = false;

		for (Module module : modules) {
			String query = buildQuery(lastScanTimestamp, module, itemIds);
			try {
				result.addAll(fetchWorkItems(query));
				anyQueryHadSuccess = true;
			} catch (PolarionServerException e) {
				failedModules.add(module, e);
			}
		}
		// Failures in individual modules are tolerated as long as at least one module query
		// succeeded; the failed modules are then only logged.
		if (!failedModules.isEmpty()) {
			// Later exceptions are attached as suppressed exceptions to the first one, so a single
			// thrown or logged exception carries every module failure.
			PolarionServerException firstPolarionException = failedModules.getSecondList().stream()
					.reduce(ExceptionUtils::withSuppressed).orElseThrow();

			// If every module failed, or there was only one module and it failed, the combined
			// exception is rethrown. With no modules at all, nothing is thrown and the result is
			// empty.
			if (!anyQueryHadSuccess) {
				throw firstPolarionException;
			}
			LOGGER.error("Failed to retrieve polarion work items for modules: {}",
					failedModules.extractFirstList().stream().map(Module::getId).collect(Collectors.joining(", ")),
					firstPolarionException);
		}
		return result;
	}

	private List<WorkItem> fetchWorkItems(String query) throws PolarionServerException {
		return polarionClient
				.queryWorkItems(query, configuration.getAllFieldIdsToBeFetched())
				.stream().filter(workItem -> workItem.getType() != null && configuration
						.getIncludedWorkItemTypeIdToName().containsKey(workItem.getType().getId()))
				.collect(Collectors.toList());
	}

	private Module[] extractMatchingModules(Module[] modules) {
		List<Module> matchingModules = new ArrayList<>();
		// The patterns are deduplicated first so that a repeated regex in the configuration does
		// not add the same modules twice.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// Document names are matched case-insensitively and must match the whole module id,
			// not just part of it.
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			matchingModules.addAll(Arrays.stream(modules)
					.filter(module -> documentNamePattern.matcher(module.getId()).matches()).collect(Collectors.toList()));
		}
		return matchingModules.toArray(new Module[0]);
	}

	private static String buildQuery(long lastScanTimestamp, Module module, @Nullable Set<String> workItemIds) {
		PolarionQueryBuilder queryBuilder = new PolarionQueryBuilder()
				.withModuleId(module.getModuleFolder(), List.of(module.getId()));
		// With the initial timestamp no update-time condition is added, which makes the first
		// import a full import.
		if (lastScanTimestamp != INITIAL_TIMESTAMP) {
			queryBuilder.and().updatedAfter(lastScanTimestamp);
		}
		// A null id set means any work item in the module may be returned; a non-null set
		// restricts the query to those ids.
		if (workItemIds != null) {
			queryBuilder.and().withWorkItemIds(workItemIds);
		}
		return queryBuilder.build();
	}

}
