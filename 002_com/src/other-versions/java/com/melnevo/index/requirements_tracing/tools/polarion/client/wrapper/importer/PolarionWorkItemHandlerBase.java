package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * Base class to retrieve and process work items fetched from the polarion for further processing.
 */
/* package */ class PolarionWorkItemHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	protected final PolarionImportConfiguration configuration;


	protected PolarionWorkItemHandlerBase(PolarionImportConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Retrieves all work items which were changed or added since the last import.
	 *
	 * @param modules             All modules
	 * @param lastScanTimestamp   The timestamp of the last update
	 * @return                    The updated work items
	 */
	protected Stream<WorkItem> retrieveUpdatedWorkItems(@NonNull List<Module> modules, long lastScanTimestamp)
			throws PolarionServerException, InterruptedException {
		CCSMAssert.isNotNull(modules, () -> String.format("Expected \"%s\" to be not null", "modules"));

		// Passing null ids means every item updated after the timestamp is requested, with all
		// configured fields.
		return fetchWorkItems(modules, lastScanTimestamp, null, configuration.getAllFieldIdsToBeFetched());
	}

	/**
	 * Returns all items in the given modules with one of the given ids.
	 *
	 * @param modules All modules
	 * @param itemIds The ids of the items to retrieve
	 */
	protected Stream<WorkItem> retrieveWorkItemsById(@NonNull List<Module> modules, @NonNull Set<String> itemIds)
			throws PolarionServerException, InterruptedException {
		CCSMAssert.isNotNull(modules, () -> String.format("Expected \"%s\" to be not null", "modules"));
		CCSMAssert.isNotNull(itemIds, () -> String.format("Expected \"%s\" to be not null", "itemIds"));

		// An empty id set returns at once, so no query is built for an empty id condition.
		if (itemIds.isEmpty()) {
			return Stream.empty();
		}
		return fetchWorkItems(modules, null, itemIds, configuration.getAllFieldIdsToBeFetched());
	}

	/**
	 * Fetches work items matching the given criteria from polarion.
	 *
	 * @param modules             All modules
	 * @param lastScanTimestamp   The timestamp of the last update
	 * @param itemIds             The ids of the items to retrieve
	 * @param fieldsToFill        The fields of the {@link WorkItem} to fetch
	 * @return                    The matching work items
	 */
	protected Stream<WorkItem> fetchWorkItems(@NonNull List<Module> modules, @Nullable Long lastScanTimestamp,
			@Nullable Set<String> itemIds, @NonNull String[] fieldsToFill)
			throws PolarionServerException, InterruptedException {
		// One request is started per module before any result is awaited, so the queries can run
		// concurrently; the map is only read back afterwards.
		Map<Module, FutureWithException<Stream<WorkItem>, PolarionServerException>> itemsForModule = new HashMap<>();
		for (Module module : modules) {
			String query = buildQuery(module, lastScanTimestamp, itemIds);
			itemsForModule.put(module, fetchWorkItems(query, fieldsToFill));
		}

		List<Stream<WorkItem>> streams = new ArrayList<>();

		PairList<Module, PolarionServerException> failedModules = new PairList<>();
		boolean anyQueryHadSuccess = false;

		// A module whose query fails is collected rather than rethrown, so one failing module does
		// not discard the items of the others.
		for (Module module : itemsForModule.keySet()) {
			try {
				streams.add(itemsForModule.get(module).getWithException());
				anyQueryHadSuccess = true;
			} catch (PolarionServerException e) {
				failedModules.add(module, e);
			}
		}
		if (!failedModules.isEmpty()) {
			// All failures are folded into the first exception as suppressed exceptions, so a
			// single throw or log entry carries every module's cause.
			PolarionServerException firstPolarionException = failedModules.getSecondList().stream()
					.reduce(ExceptionUtils::withSuppressed).orElseThrow();
			// The failure is only fatal when no module succeeded; with at least one success the
			// partial result is returned and the failures are only logged. An empty module list
			// yields an empty stream without throwing.
			if (!anyQueryHadSuccess) {
				throw firstPolarionException;
			}
			LOGGER.error("Failed to retrieve polarion work items for modules: {}",
					failedModules.extractFirstList().stream().map(Module::getId).collect(Collectors.joining(", ")),
					firstPolarionException);
		}

		// Items from all successful modules are concatenated; nothing here removes an item
		// returned by more than one module.
		return streams.stream().flatMap(Function.identity());
	}

	/**
	 * Every query is restricted to the single module; the timestamp and id conditions are only
	 * added when non-null, so passing both nulls selects the whole module.
	 */
	private static String buildQuery(@NonNull Module module, @Nullable Long lastScanTimestamp,
			@Nullable Set<String> workItemIds) {
		PolarionQueryBuilder queryBuilder = new PolarionQueryBuilder().withModuleId(module.getModuleFolder(),
				List.of(module.getId()));
		if (lastScanTimestamp != null) {
			queryBuilder.and().updatedAfter(lastScanTimestamp);
		}
		if (workItemIds != null) {
			queryBuilder.and().withWorkItemIds(workItemIds);
		}
		return queryBuilder.build();
	}

	/**
	 * Search all work items matching the given query, keeping only those of an included work item type.
	 */
	private FutureWithException<Stream<WorkItem>, PolarionServerException> fetchWorkItems(String query,
			String[] fieldsToFill) {
		// Items without a type, or whose type id is not among the included types, are dropped
		// after the server query, not by the query itself.
		return configuration.getServiceClient().queryWorkItems(query, fieldsToFill)
				.then(queryResult -> queryResult.stream().filter(workItem -> workItem.getType() != null
						&& configuration.getIncludedWorkItemTypeIdToName().containsKey(workItem.getType().getId())));
	}

}
