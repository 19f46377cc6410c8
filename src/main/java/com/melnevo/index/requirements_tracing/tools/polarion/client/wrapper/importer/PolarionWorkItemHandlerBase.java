package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.ExceptionUtils;

class PolarionWorkItemHandlerBase {
    /**
     * Used for logging purpose.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    protected final PolarionImportConfiguration configuration;

    protected PolarionWorkItemHandlerBase(PolarionImportConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Request all {@link WorkItem}s which have changed after the latest timestamp
     *
     * @param modules           the modules to query. Must not be null.
     * @param lastScanTimestamp the updated.time that every work item must be newer than
     * @return the items queried from polarion
     * @throws PolarionServerException if retrieval fails due to an error on the polarion server
     */
    protected List<WorkItem> retrieveUpdatedWorkItems(@NonNull Module[] modules,
                                                      long lastScanTimestamp) throws PolarionServerException {
        CCSMAssert.isNotNull(modules, () -> String.format("Expected \"%s\" to be not null", "modules"));
        return fetchWorkItems(modules,
                lastScanTimestamp,
                null,
                configuration.getAllFieldIdsToBeFetched()
        );
    }

    /**
     * Retrieve a list of all work items with matching ID from the given modules.
     *
     * @param modules the modules in which the searched items are located.
     * @param itemIds The ids to search.
     * @return the matching items that have an ID from the given list.
     * @throws PolarionServerException if retrieval fails due to an error on the polarion server
     */
    protected List<WorkItem> retrieveWorkItemsById(@NonNull Module[] modules, @NonNull Set<String> itemIds) throws PolarionServerException {

        CCSMAssert.isNotNull(modules, () -> String.format("Expected \"%s\" to be not null", "modules"));
        CCSMAssert.isNotNull(itemIds, () -> String.format("Expected \"%s\" to be not null", "itemIds"));

        // With no ids to look for, the server is not queried at all, so no id filter is built from
        // an empty set.
        if (itemIds.isEmpty()) {
            return Collections.emptyList();
        }

        return fetchWorkItems(modules,
                null,
                itemIds,
                configuration.getAllFieldIdsToBeFetched()
        );
    }

    /**
     * Fetches the work items of each module separately. Failures of single modules are logged, an exception is
     * only thrown if no module could be queried successfully.
     */
    protected List<WorkItem> fetchWorkItems(@NonNull Module[] modules,
                                            @Nullable Long lastScanTimestamp, @Nullable Set<String> itemIds,
                                            @NonNull String[] fieldsToFill) throws PolarionServerException {
        List<WorkItem> result = new ArrayList<>();
        PairList<Module, PolarionServerException> failedModules = new PairList<>();
        boolean anyQueryHadSuccess = false;
        for (Module module : modules) {
            String query = buildQuery(module, lastScanTimestamp, itemIds);
            try {
                // Each module is queried on its own, so a failure in one module does not lose the
                // results from the others.
                result.addAll(fetchWorkItems(query, fieldsToFill));
                anyQueryHadSuccess = true;
            } catch (PolarionServerException e) {
                failedModules.add(module, e);
            }
        }

        if (!failedModules.isEmpty()) {
            // The later exceptions are attached as suppressed ones to the first. orElseThrow
            // cannot fail here, because the list is not empty.
            PolarionServerException firstPolarionException = failedModules.getSecondList().stream().reduce(ExceptionUtils::withSuppressed).orElseThrow();
            if (!anyQueryHadSuccess) {
                // The method throws only when every module failed. If there are no modules, it
                // returns an empty list without throwing.
                throw firstPolarionException;
            }

            LOGGER.error("Failed to retrieve polarion work items for modules: {}",
                    failedModules.extractFirstList().stream().map(Module::getId).collect(Collectors.joining(", ")),
                    firstPolarionException
            );
        }

        return result;
    }

    private static String buildQuery(@NonNull Module module, @Nullable Long lastScanTimestamp, @Nullable Set<String> workItemIds) {
        // Every query is limited to one module. The timestamp and id filters are added with "and"
        // only when they are given.
        PolarionQueryBuilder queryBuilder = new PolarionQueryBuilder().withModuleId(module.getModuleFolder(),
                List.of(module.getId())
        );
        if (lastScanTimestamp != null) {
            queryBuilder.and().updatedAfter(lastScanTimestamp);
        }
        if (workItemIds != null) {
            queryBuilder.and().withWorkItemIds(workItemIds);
        }
        return queryBuilder.build();
    }

    private List<WorkItem> fetchWorkItems(String query, String[] fieldsToFill) throws PolarionServerException {
        // Items with no type, or with a type that is not included, are dropped after fetching, so
        // the server may return more items than the list that comes back.
        return this.configuration.getServiceClient().queryWorkItems(query, fieldsToFill).stream()
                .filter(workItem -> workItem.getType() != null && this.configuration.getIncludedWorkItemTypeIdToName()
                        .containsKey(workItem.getType().getId()))
                .collect(Collectors.toList());
    }
}
