package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.google.common.collect.Sets;
import com.polarion.ws.TrackerWebService_types.Module;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionQueryBuilder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionRequirementHistoryProvider;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestUpdateCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemToRequirementResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/** This class imports work items from Polarion. */
public class PolarionRequirementImporter {

	/** Timestamp used when no previous scan has been recorded in the index. */
	private static final long INITIAL_TIMESTAMP = -1;

	private final String workItemBaseUrl;
	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionServiceClient polarionClient;
	private final PolarionImportConfiguration configuration;

	/** Construct with all necessary information to connect the Trackers' and Projects' Web Service. */
	public PolarionRequirementImporter(PolarionImportConfiguration configuration) throws PolarionClientException {
		// The client is created before any other field so a credentials failure aborts
		// construction with a PolarionClientException.
		this.polarionClient = new PolarionServiceClient(configuration.getExternalCredentials());
		this.polarionDocumentLocation = configuration.getPolarionDocumentLocation();
		this.configuration = configuration;
		// The item id is appended to this prefix per requirement, so it must end with
		// "workitem?id=". The credentials uri is used as is, without ensuring a trailing slash.
		this.workItemBaseUrl =
				configuration.getExternalCredentials().uri + "#/project/" + polarionDocumentLocation.getProjectId()
						+ "/workitem?id=";
	}

	/**
	 * Performs scan for a single configured {@link PolarionDocumentLocation}, but also supports reading-in multiple
	 * {@link com.polarion.ws.TrackerWebService_types.Module}s for a single
	 * {@link PolarionDocumentLocation} taking the given
	 * {@link PolarionDocumentLocation#documentNameRegexps} into consideration.
	 */
	public void importRequirements(RequirementsIndex requirementsIndex, RequirementsHistoryIndex requirementsHistoryIndex,
								   RequirementsLatestRevisionCacheIndex requirementsLatestRevisionCacheIndex) throws PolarionServerException, StorageException {
		// Login happens outside the try block, so endSession is only called once a session was
		// started.
		polarionClient.login();
		try {
			Module[] modules =
					polarionClient.getModules(polarionDocumentLocation.getProjectId(), polarionDocumentLocation.getLocation());

			Map<String, String> possibleStatuses = polarionClient.getWorkItemStatuses(polarionDocumentLocation.getProjectId());

			// With no recorded timestamp the sentinel makes buildQuery fetch every work item of
			// the matching modules instead of only updated ones.
			long lastScanTimestamp = requirementsIndex.getLastChangeTimestamp().orElse(INITIAL_TIMESTAMP);

			PolarionLatestUpdateCacheSupport latestUpdateCacheSupport = new PolarionLatestUpdateCacheSupport(requirementsIndex);
			long scanStartTimestamp = DateUtils.getNow().getTime();
			// The server query may already return items by update time; the cache support below
			// filters again against what the index has stored.
			List<WorkItem> updatedWorkItems = retrieveRequirementWorkItemsFromModules(modules, lastScanTimestamp);
			List<WorkItem> filteredUpdatedRequirementItems =
					latestUpdateCacheSupport.determineWorkItemsUpdatedAfterLatestPolling(updatedWorkItems);

			PolarionRequirementHistoryProvider requirementHistoryProvider = new PolarionRequirementHistoryProvider(
					requirementsHistoryIndex, requirementsLatestRevisionCacheIndex, polarionClient, workItemBaseUrl, configuration);

			// Histories are written before the latest-revision requirements are stored, so a
			// failure here leaves the index and its timestamp unchanged.
			requirementHistoryProvider.createOrUpdateRequirementHistories(filteredUpdatedRequirementItems, possibleStatuses);

			List<Requirement> requirementsAtLatestRevision =
					PolarionWorkItemToRequirementResolvingUtils.buildRequirementsWithLastUpdatedTimestamp(filteredUpdatedRequirementItems,
							possibleStatuses, workItemBaseUrl, configuration).extractSecondList();

			requirementsIndex.storeRequirements(requirementsAtLatestRevision);

			// The new timestamp is taken before the query, so the next scan queries from that moment.
			// Any exception above skips this line and the next run repeats the same range.
			requirementsIndex.setLastChangeTimestamp(scanStartTimestamp);
		} finally {
			// Runs even when a query or storage step throws, so the server session is always
			// closed once login succeeded.
			polarionClient.endSession();
		}
	}

	private List<WorkItem> retrieveRequirementWorkItemsFromModules(Module[] modules, long lastScanTimestamp)
			throws PolarionServerException {
		List<String> moduleIds = Arrays.stream(modules).map(Module::getId).collect(Collectors.toList());
		List<String> matchingModuleIds = new ArrayList<>();

		// Duplicate regexes are removed first, but a module matched by two different regexes is
		// still added twice to the id list.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// Regexes must match the whole module id, ignoring case; a partial match is not
			// enough.
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			matchingModuleIds.addAll(moduleIds.stream()
					.filter(moduleName -> documentNamePattern.matcher(moduleName).matches())
					.collect(Collectors.toList()));
		}

		String query = buildQuery(lastScanTimestamp, polarionDocumentLocation.getLocation(),
				matchingModuleIds);

		// An empty query result becomes an empty array, so an empty list is returned rather than
		// null. Items with no type are dropped, and so are types missing from the configured
		// included types.
		return Arrays.stream(polarionClient.queryWorkItems(query, configuration.getAllFieldIdsToBeFetched()).orElse(new WorkItem[0]))
				.filter(workItem -> workItem.getType() != null &&
						configuration.getIncludedWorkItemTypes().containsKey(workItem.getType().getId()))
				.collect(Collectors.toList());

	}

	/**
	 * If we know the latest update timestamp of the work items, then this timestamp will be included inside the query. We assume, that
	 * we need to scan all work items in other case.
	 */
	private static String buildQuery(long lastScanTimestamp, String documentLocation, List<String> moduleNames) {
		// Equality with the sentinel decides between a full scan and an incremental one, so a
		// stored value of -1 also forces a full scan.
		if (lastScanTimestamp == INITIAL_TIMESTAMP) {
			return new PolarionQueryBuilder().withModuleId(documentLocation, moduleNames).build();
		}
		return new PolarionQueryBuilder().updatedAfter(lastScanTimestamp).and().withModuleId(documentLocation, moduleNames)
				.build();
	}
}
