package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Class responsible for cleaning up work items no longer present on the configured polarion server.
 */
public class PolarionWorkItemCleaner extends PolarionWorkItemHandlerBase {

    PolarionWorkItemCleaner(PolarionImportConfiguration configuration) {
        super(configuration);
    }

    /**
     * Clean up all work items that are no longer present on the configured polarion server, if this is configured in the configuration.
     * <p>
     * To not fetch work items for the same project on each update run, the last cleanup time stamp is stored per connector in the spec item index.
     * If the last cleanup happened on an earlier day than the current import start, a cleanup is initiated by fetching all work item ids from polarion and comparing this against the ones stored in the spec item index.
     * Work items present in the index, but no longer on the server will be removed from the index.
     *
     * @param modules       the modules to be processed
     * @param currentImportStart    the time stamp of the current import start
     * @param specItemIndex the index for specification items
     * @param specItemHistoryIndex  the index for historic specification items
     * @return <code>true</code>, if a cleanup was performed, <code>false</code> otherwise.
     * @throws StorageException         in case the index retrieval is failing
     * @throws PolarionServerException  in case the cleanup is publishing an error when fetching work items
     */
    public boolean performCleanupIfNecessary(Module[] modules, Instant currentImportStart, SpecItemIndex specItemIndex, SpecItemHistoryIndex specItemHistoryIndex) throws StorageException, PolarionServerException {
        // The last cleanup time is recorded before the cleanup runs, so if the cleanup fails, no
        // second attempt is made on the same day.
        if (shouldPerformCleanup(specItemIndex, currentImportStart)) {
            specItemIndex.setLastCleanup(configuration.getConnectorId()
                    , currentImportStart
            );
            return cleanupNoLongerPresentWorkItems(modules,
                    currentImportStart,
                    specItemIndex,
                    specItemHistoryIndex
            );
        }

        return false;
    }

    private boolean shouldPerformCleanup(SpecItemIndex specItemIndex, Instant currentImportStart) throws StorageException {
        if (!configuration.isCleanupEnabled()) {
            // disabled by configuration
            return false;
        }

        String connectorId = configuration.getConnectorId();
        // When no cleanup has been recorded, the epoch is used, so the first enabled run always
        // performs a cleanup.
        Instant lastCleanup = specItemIndex.getLastCleanup(connectorId).orElse(Instant.EPOCH);
        LocalDate lastCleanupDate = LocalDate.ofInstant(lastCleanup, DateTimeUtils.getZone());
        LocalDate currentDate = LocalDate.ofInstant(currentImportStart, DateTimeUtils.getZone());
        // Days are compared in the zone from DateTimeUtils, so at most one cleanup runs per
        // calendar day in that zone.
        return currentDate.isAfter(lastCleanupDate);
    }

    private boolean cleanupNoLongerPresentWorkItems(Module[] modules,
                                                    Instant currentImportStart, SpecItemIndex specItemIndex,
                                                    SpecItemHistoryIndex specItemHistoryIndex) throws StorageException, PolarionServerException {
        // Only the id and type fields are requested. The type is needed because the fetch drops
        // items whose type is not included. With no timestamp or id filter, the query returns all
        // work items of every module. Each module is fetched on its own, so a failed module query
        // throws here instead of leaving that module's items out of the set.
        Set<String> allPolarionKnownIds = new HashSet<>();
        for (Module module : modules) {
            fetchWorkItems(new Module[] {module}, null, null, new String[] {EPolarionDefaultWorkItemField.ID.getPolarionFieldName(), EPolarionDefaultWorkItemField.TYPE.getPolarionFieldName()}).stream().map(WorkItem::getId).forEach(allPolarionKnownIds::add);
        }
        List<MelnevoIssue.MelnevoIssueId> allMelnevoKnownIds = specItemIndex.getAllKeysForConnector(configuration.getConnectorId());
        // This is only a capacity estimate, and it is never negative. For example, 10 stored and 7
        // on the server gives 3.
        List<MelnevoIssue.MelnevoIssueId> toDelete = new ArrayList<>(Math.max(allMelnevoKnownIds.size() - allPolarionKnownIds.size(), 0));
        for (MelnevoIssue.MelnevoIssueId issueId : allMelnevoKnownIds) {
            if (!allPolarionKnownIds.contains(issueId.getExternalId())) {
                toDelete.add(issueId);
            }
        }
        if (!toDelete.isEmpty()) {
            specItemIndex.removeIssues(toDelete);
            // The history removal is stamped with the import start time in milliseconds.
            specItemHistoryIndex.removeSpecItems(currentImportStart.toEpochMilli(), toDelete);
            return true;
        }
        return false;
    }
}
