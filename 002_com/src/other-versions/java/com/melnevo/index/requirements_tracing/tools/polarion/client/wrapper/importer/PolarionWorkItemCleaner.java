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
 * Responsible for cleaning work items that either does not exist anymore in the source or is no longer included due to
 * the query
 */
public class PolarionWorkItemCleaner extends PolarionWorkItemHandlerBase {

	PolarionWorkItemCleaner(PolarionImportConfiguration configuration) {
		super(configuration);
	}

	/**
	 * Performs cleanup of deleted and no longer included work items, at most once per day and only if cleanup is
	 * enabled. Note that only the ID and type fields of the work items are fetched for this.
	 *
	 * @param modules
	 *            The modules to be scanned for
	 * @param currentImportStart
	 *            Instant of the beginning of the import process
	 * @param specItemIndex
	 *            the {@link SpecItemIndex} to look up for existing items
	 * @param specItemHistoryIndex
	 *            the {@link SpecItemHistoryIndex} for the temporal information
	 * @return true if there was work item cleanup, else false
	 * @throws PolarionServerException
	 *             If fetching the work items fails
	 */
	public boolean performCleanupIfNecessary(List<Module> modules, Instant currentImportStart,
			SpecItemIndex specItemIndex, SpecItemHistoryIndex specItemHistoryIndex)
			throws StorageException, PolarionServerException, InterruptedException {
		// The last cleanup time is recorded before the cleanup runs, so a cleanup that fails is
		// not retried until the next day.
		if (shouldPerformCleanup(specItemIndex, currentImportStart)) {
			specItemIndex.setLastCleanup(configuration.getConnectorId(), currentImportStart);
			return cleanupNoLongerPresentWorkItems(modules, currentImportStart, specItemIndex, specItemHistoryIndex);
		}
		return false;
	}

	private boolean shouldPerformCleanup(SpecItemIndex specItemIndex, Instant currentImportStart)
			throws StorageException {
		if (!configuration.isCleanupEnabled()) {
			return false;
		}

		String connectorId = configuration.getConnectorId();
		// With no recorded cleanup the epoch is used, so the first import with cleanup enabled
		// always cleans up.
		Instant lastCleanup = specItemIndex.getLastCleanup(connectorId).orElse(Instant.EPOCH);

		LocalDate lastCleanupDate = LocalDate.ofInstant(lastCleanup, DateTimeUtils.getZone());
		LocalDate currentDate = LocalDate.ofInstant(currentImportStart, DateTimeUtils.getZone());
		// Compared by calendar date in the configured zone, not by 24 hours elapsed: an import
		// just after midnight cleans up even if the last cleanup ran shortly before.
		return currentDate.isAfter(lastCleanupDate);
	}

	private boolean cleanupNoLongerPresentWorkItems(List<Module> modules, Instant currentImportStart,
			SpecItemIndex specItemIndex, SpecItemHistoryIndex specItemHistoryIndex)
			throws StorageException, PolarionServerException, InterruptedException {
		// Null arguments fetch without further restriction, and only id and type are requested to
		// keep this full scan small. Each module is fetched on its own, so a failed module query
		// throws here instead of leaving that module's items out of the set.
		Set<String> allPolarionKnownIds = new HashSet<>();
		for (Module module : modules) {
			fetchWorkItems(List.of(module), null, null,
					new String[] { EPolarionDefaultWorkItemField.ID.getPolarionFieldName(),
							EPolarionDefaultWorkItemField.TYPE.getPolarionFieldName() })
					.map(WorkItem::getId)
					.forEach(allPolarionKnownIds::add);
		}

		List<MelnevoIssue.MelnevoIssueId> allMelnevoKnownIds = specItemIndex
				.getAllKeysForConnector(configuration.getConnectorId());
		// Initial capacity is just an estimate of the surplus, clamped at zero because Polarion
		// may know more items than the index.
		List<MelnevoIssue.MelnevoIssueId> toDelete = new ArrayList<>(Math.max(allMelnevoKnownIds.size() - allPolarionKnownIds.size(), 0));
		for (MelnevoIssue.MelnevoIssueId issueId : allMelnevoKnownIds) {
			// Any indexed item whose external id Polarion no longer returns, whether deleted or
			// now excluded, is removed.
			if (!allPolarionKnownIds.contains(issueId.getExternalId())) {
				toDelete.add(issueId);
			}
		}
		if (!toDelete.isEmpty()) {
			specItemIndex.removeIssues(toDelete);
			// History removal is stamped with the import start, so the deletion appears at the
			// same time as the rest of this import.
			specItemHistoryIndex.removeSpecItems(currentImportStart.toEpochMilli(), toDelete);
			return true;
		}
		return false;
	}
}
