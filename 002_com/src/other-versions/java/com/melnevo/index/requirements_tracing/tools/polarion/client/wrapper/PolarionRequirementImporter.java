/*
 * Imports requirement work items from one Polarion project location into the requirement indices.
 * importRequirements logs in and reads the modules and possible statuses. It then queries work
 * items of the included types in the modules whose names match the configured patterns, limited to
 * items changed since the stored scan time. Those items are narrowed through the latest-update
 * cache and passed to the history provider. Their current state is stored in the requirements
 * index, and the scan time is advanced last. The session opened by login is ended in the finally
 * block.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.google.common.collect.Sets;
import com.polarion.ws.TrackerWebService_types.Module;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestUpdateCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemToRequirementResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionExtractionField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * This class bundles querying and handling of Polarion requirements.
 */
public class PolarionRequirementImporter {

	/**
	 * Sentinel meaning no earlier scan; buildQuery compares against it to drop the updated-after
	 * condition.
	 */
	private static final long INITIAL_TIMESTAMP = -1;

	private final String workItemBaseUrl;
	private final PolarionDocumentLocation polarionDocumentLocation;
	private final List<String> includedWorkItemTypes;
	private final PolarionServiceClient polarionClient;

	public PolarionRequirementImporter(ExternalCredentials credentials,
			PolarionDocumentLocation polarionDocumentLocation,
			List<String> includedWorkItemTypes) throws PolarionClientException {
		this.polarionClient = new PolarionServiceClient(credentials);
		this.polarionDocumentLocation = polarionDocumentLocation;
		this.includedWorkItemTypes = includedWorkItemTypes;
		// Work item ids are appended to this prefix to form per-item links.
		this.workItemBaseUrl = credentials.uri + "#/project/" + polarionDocumentLocation.getProjectId() + "/workitem?id=";
	}

	/**
	 * Fetches the requirements for polling based on the previous requirements
	 * fetched.
	 */
	public void importRequirements(RequirementsIndex requirementsIndex,
			RequirementsHistoryIndex requirementsHistoryIndex,
			RequirementsLatestRevisionCacheIndex requirementsLatestRevisionCacheIndex)
			throws PolarionServerException, StorageException {
		// Must precede every other client call; outside the try, so a failed login skips
		// endSession.
		polarionClient.login();
		try {
			Module[] modules = polarionClient.getModules(polarionDocumentLocation.getProjectId(),
					polarionDocumentLocation.getLocation());
			Map<String, String> possibleStatuses = polarionClient
					.getWorkItemStatuses(polarionDocumentLocation.getProjectId());
			// With an empty index timestamp, the sentinel yields a full query over all matching
			// modules.
			long lastScanTimestamp = requirementsIndex.getLastChangeTimestamp().orElse(INITIAL_TIMESTAMP);
			// Taken before querying, so an item changed while this run is in progress falls after
			// the stored time and is fetched again next run.
			long scanStartTimestamp = DateUtils.getNow().getTime();
			List<WorkItem> requirementItems = retrieveRequirementWorkItemsFromModules(modules, lastScanTimestamp);
			// Further filters the queried items against what the requirements index already holds,
			// so only those updated since the last polling go on.
			List<WorkItem> updatedRequirementItems = new PolarionLatestUpdateCacheSupport(requirementsIndex)
					.determineWorkItemsUpdatedAfterLatestPolling(requirementItems);
			PolarionRequirementHistoryProvider requirementHistoryProvider = new PolarionRequirementHistoryProvider(
					requirementsHistoryIndex, requirementsLatestRevisionCacheIndex, polarionClient, workItemBaseUrl);
			// Runs before the current state is stored, so a storage failure here leaves the scan
			// time untouched.
			requirementHistoryProvider.createOrUpdateRequirementHistories(updatedRequirementItems, possibleStatuses);
			// The timestamps built alongside are dropped; only the requirements are kept.
			List<Requirement> requirementsAtLatestRevision = PolarionWorkItemToRequirementResolvingUtils
					.buildRequirementsWithLastUpdatedTimestamp(updatedRequirementItems, possibleStatuses,
							workItemBaseUrl)
					.extractSecondList();
			requirementsIndex.storeRequirements(requirementsAtLatestRevision);
			// Set only after everything is stored, to the time taken before the query; if anything
			// fails, the next run queries from the previous timestamp again.
			requirementsIndex.setLastChangeTimestamp(scanStartTimestamp);
		} finally {
			polarionClient.endSession();
		}
	}

	/**
	 * Queries the work items of the included types in all modules whose names match
	 * the document name patterns, restricted to those updated after the last scan.
	 */
	private List<WorkItem> retrieveRequirementWorkItemsFromModules(Module[] modules, long lastScanTimestamp)
			throws PolarionServerException {
		List<String> moduleIds = Arrays.stream(modules).map(Module::getId).collect(Collectors.toList());

		List<String> matchingModuleIds = new ArrayList<>();
		// The set removes duplicate patterns, but a module matching two different patterns is
		// still added twice.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// matches() needs the whole id to fit, ignoring case: a pattern "srs.*" accepts
			// "SRS_main" but not "old_SRS".
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			matchingModuleIds.addAll(moduleIds.stream()
					.filter(moduleName -> documentNamePattern.matcher(moduleName).matches())
					.collect(Collectors.toList()));
		}

		String query = buildQuery(lastScanTimestamp, polarionDocumentLocation.getLocation(), matchingModuleIds);
		// A query with no result becomes an empty array, giving an empty list; items are then kept
		// only if their type id is in the included list exactly.
		return Arrays
				.stream(polarionClient.queryWorkItems(query, EPolarionExtractionField.valuesAsArray())
						.orElse(new WorkItem[] {}))
				.filter(workItem -> includedWorkItemTypes.contains(workItem.getType().getId()))
				.collect(Collectors.toList());
	}

	private static String buildQuery(long lastScanTimestamp, String documentLocation, List<String> moduleNames) {
		// For example, with -1 the query holds only the module condition; with 1700 it is
		// updatedAfter(1700) and the module condition.
		if (lastScanTimestamp == INITIAL_TIMESTAMP) {
			return new PolarionQueryBuilder()
					.withModuleId(documentLocation, moduleNames)
					.build();
		}
		return new PolarionQueryBuilder()
				.updatedAfter(lastScanTimestamp)
				.and()
				.withModuleId(documentLocation, moduleNames)
				.build();
	}
}
