package com.melnevo.index.issues.tfs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterators;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TfsWorkItemUtils;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.MelnevoIssueSynchronizerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * TFS version of the work item synchronizer. Communicates via REST calls to the current TFS version.
 * <p>
 * By default, TFS issues are retrieved including their complete history. Unknown issues are reported including every
 * time stamp when they changed, so changes to old entries in the TFS system will also be retrieved.
 * <p>
 * Work Items are retrieved in batches of 150.
 */
public class TfsWorkItemSynchronizer extends MelnevoIssueSynchronizerBase {

	/** {@link Logger} instance to use. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The step parameter names for TFS specific configuration. */
	static final String AREA_PARAMETER = "area";
	static final String ITEM_TYPE_PARAMETER = "item-type";
	static final String CLOSED_STATE_PARAMETER = "closed-state";
	static final String INCLUDE_HISTORY_PARAMETER = "include-history";
	static final String INCLUDE_SUB_AREAS_PARAMETER = "include-sub-areas";
	static final String INCLUDE_LINKS_PARAMETER = "include-links";

	/** The query parameter of {@value #INCLUDE_SUB_AREAS_PARAMETER} to read out the parameters into a field. */
	@StepParameter(value = INCLUDE_SUB_AREAS_PARAMETER, optional = true)
	private boolean includeSubAreas = false;

	/** The query parameter of {@value #INCLUDE_HISTORY_PARAMETER} to read out the parameters into a field. */
	@StepParameter(value = INCLUDE_HISTORY_PARAMETER, optional = true)
	private boolean includeHistory = true;

	/**
	 * The query parameter of {@value #INCLUDE_LINKS_PARAMETER} to read out the parameters into a field.
	 */
	@StepParameter(value = INCLUDE_LINKS_PARAMETER, optional = true)
	private boolean fetchParentLinks = false;

	/** The query parameter for configuring the retry behaviour in case of TFS timeouts. */
	@StepParameterObject
	private TimeoutRetryPolicy.StepParameters retryPolicy = new TimeoutRetryPolicy.StepParameters();

	/** The query parameter of {@value #AREA_PARAMETER} to read out the parameters into a field. */
	@StepParameter(value = AREA_PARAMETER, optional = true)
	private final Set<String> areaPaths = new HashSet<>();

	/**
	 * The query parameter of {@value #ITEM_TYPE_PARAMETER} to read out the parameters into a field.
	 */
	@StepParameter(value = ITEM_TYPE_PARAMETER, optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	/** The query parameter of {@value #CLOSED_STATE_PARAMETER} to read out the parameters into a field. */
	@StepParameter(value = CLOSED_STATE_PARAMETER, optional = true)
	private final Set<String> closedStates = new HashSet<>();

	/** REST client to TFS */
	private IWorkItemRestClient workItemRestClient;

	/** Fetcher for work item revision history */
	private TfsWorkItemRevisionFetcher revisionFetcher;

	/**
	 * Default fields that Melnevo always requests, regardless of custom fields.
	 */
	private static final String[] FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = new String[] { "System.Id",
			"System.Title", "System.AssignedTo", "System.CreatedBy", "System.Description",
			"Microsoft.VSTS.TCM.ReproSteps", "System.CreatedDate", "System.ChangedDate", "System.State",
			"System.AreaPath", "System.TeamProject", "System.WorkItemType" };

	/**
	 * Name of the predefined field that Melnevo always adds to the additional fields.
	 */
	@VisibleForTesting
	static final String WORK_ITEM_TYPE_FIELD_NAME = "Work Item Type";

	/** Field name to refence name mapping for field name referenced in the configuration file. */
	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	@Override
	protected void init() throws BugTrackerException {
		// The REST client is created before the field mapping is fetched, and the mapping must be
		// loaded before checkCustomFields or any field lookup runs.
		this.workItemRestClient = new TfsHttpConnection(url, userName, password,
				retryPolicy.createRetryPolicy()).createWorkItemRestClient();
		this.revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient);

		try {
			fieldNameToReferenceNameMapping = RestClientUtils.execute(workItemRestClient.getFieldDefinitions())
					.getNameToReferenceNameMapping();

			// Unknown custom fields only log a warning; later they are left out of the query and
			// their values come back as null.
			checkCustomFields();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}

		determineStandardFieldTypeMappings();
	}

	private void determineStandardFieldTypeMappings() throws BugTrackerException {
		// created and updated are date fields
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/**
	 * Checks all configured custom field name to reference name mappings for existence in the field name to reference
	 * name mapping.
	 */
	private void checkCustomFields() {
		for (String fieldName : customFields.extractFirstList()) {
			if (getFieldReferenceName(fieldName) == null) {
				LOGGER.warn(String.format("The custom field '%s' does not exist in the repository", fieldName));
			}
		}
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		List<String> ids = retrieveUpdatedIssueIds(lastScanTimestamp);

		// Ids are sent in slices of at most 150 per request. For example, 320 ids give requests of
		// 150, 150 and 20.
		int maximumNumberOfIdsPerRestCall = 150;
		// only retrieve maximumNumberOfIdsPerRestCall at once
		Iterator<List<String>> idSlicesIterator = Iterators.partition(ids.iterator(), maximumNumberOfIdsPerRestCall);
		while (idSlicesIterator.hasNext()) {
			// Ids are joined with commas, as in "12,15,31".
			String idString = String.join(",", idSlicesIterator.next());
			try {
				// With parent links enabled, the item request is built without the field list from
				// getFieldsQueryString.
				if (fetchParentLinks) {
					reportIssues(
							RestClientUtils.execute(workItemRestClient.getWorkItemsWithRelations(idString))
									.getWorkItems(),
							lastScanTimestamp);
				} else {
					// Limit the requested fields to the list of fields that are either fixed or configured by the
					// user
					reportIssues(
							RestClientUtils.execute(workItemRestClient.getWorkItems(idString, getFieldsQueryString()))
									.getWorkItems(),
							lastScanTimestamp);
				}
			} catch (ServiceCallException e) {
				// Any failing slice aborts the whole run, but slices reported before it stay in
				// the index.
				throw new BugTrackerException("Retrieving the work items from the repository failed.", e);
			}
		}
	}

	private List<String> retrieveUpdatedIssueIds(long lastScanTimestamp) throws BugTrackerException {
		String wiql = TfsWorkItemUtils.createWiqlQueryString(lastScanTimestamp, projects, areaPaths,
				includeSubAreas, itemTypes, Collections.singletonList("id"));
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		try {
			// Gets ids only; the item details are fetched afterwards in slices.
			List<String> ids = RestClientUtils.execute(workItemRestClient.getWorkItemIds(query)).getWorkItemIds();
			return ids;
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", e);
		}
	}

	/**
	 * Builds the list of fields that need to be retrieved from TFS for the given work items. This list consists of the
	 * configured custom fields as well as a list of fixed fields that is always queried.
	 */
	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<>();
		for (String field : customFields.extractFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}
		// Configured custom fields come first, then the fixed fields; a field given in both places
		// is requested twice.
		fields.addAll(Arrays.asList(FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS));
		return StringUtils.concat(fields, ",");
	}

	/** Returns the reference name for the given custom field name or {@code null} if it does not exist. */
	private String getFieldReferenceName(String nameOrReferenceName) {
		// A reference name is accepted as it is, and checked before the display name, so a string
		// valid as both resolves to itself.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			return nameOrReferenceName;
		}
		if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		}
		return null;
	}

	/** Reports the given issues to the index. */
	private void reportIssues(List<TfsWorkItem> workItems, long lastScanTimestamp)
			throws StorageException, BugTrackerException {
		reportNewIssues(retrieveConvertedIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * Converts the given TFS work items to the out format and fetches the full issue history for the relevant ones
	 * (based on the last scan timestamp).
	 */
	private List<MelnevoIssue> retrieveConvertedIssueHistory(List<TfsWorkItem> workItems, long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Without history only the current state is reported, and only when it changed strictly
		// after the last scan, unlike the inclusive boundary in the history path below.
		if (!includeHistory) {
			return CollectionUtils.filterAndMap(workItems, item -> item.getUpdatedOnTimestamp() > lastScanTimestamp,
					this::convertIssue);
		}

		// Computed once per slice against the index state from before this slice is reported.
		Set<String> newIssues = filterToUnknownIssues(CollectionUtils.map(workItems, TfsWorkItem::getId));

		List<MelnevoIssue> result = new ArrayList<>();
		for (TfsWorkItem workItem : workItems) {
			// One revision request per work item, so each slice of 150 ids can cause up to 150
			// further calls.
			List<TfsWorkItem> revisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());
			Optional<TfsWorkItem> lowerBoundary = Optional.empty();
			long boundaryTimestamp;
			// New issues are replayed from the initial scan timestamp; known issues only from the
			// last scan.
			if (newIssues.contains(workItem.getId())) {
				boundaryTimestamp = initialTimestamp;
				// remember the most recent change that occurred before the initial scan so we can report the state
				// after the latest change that occurred before the initial scan.
				lowerBoundary = revisions.stream()
						.filter(revision -> revision.getUpdatedOnTimestamp() < boundaryTimestamp)
						.max(Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
			} else {
				boundaryTimestamp = lastScanTimestamp;
			}

			for (TfsWorkItem revision : revisions) {
				// The boundary is inclusive: a revision stamped exactly at the boundary is
				// reported.
				if (revision.getUpdatedOnTimestamp() < boundaryTimestamp) {
					continue;
				}
				result.add(convertIssue(revision));
			}
			// The latest state before the initial scan is added stamped with the initial
			// timestamp. For example, with initial time 100 and revisions at 40 and 70, the one at
			// 70 is reported as of 100.
			lowerBoundary.ifPresent(tfsWorkItem -> result.add(convertIssue(tfsWorkItem, initialTimestamp)));
		}
		return result;
	}

	/**
	 * Returns the expand option for fetching work item revisions, which includes the relations if parent links are
	 * fetched.
	 */
	private String getExpandOption() {
		// Null means no expand option is sent, so revisions come without relations.
		String expand = null;
		if (fetchParentLinks) {
			expand = "relations";
		}
		return expand;
	}

	/**
	 * Converts the TFS work item format into the used Melnevo format.
	 * <p>
	 * Uses the most recent timestamp of the work item and keeps all custom field values in the order of the configured
	 * custom fields.
	 */
	private MelnevoIssue convertIssue(TfsWorkItem issue) {
		// Passing -1 keeps the revision's own timestamp, because only positive overrides are
		// applied.
		return convertIssue(issue, -1);
	}

	/**
	 * Converts the TFS work item format into the used Melnevo format.
	 * <p>
	 * Allows overruling the update timestamp with a timestamp that must be set specifically.
	 */
	private MelnevoIssue convertIssue(TfsWorkItem issue, long overrideUpdateTimestamp) {
		String id = issue.getId();
		String subject = issue.getTitle();
		String description = issue.getDescriptionOrStepsToReproduce();
		String status = issue.getStatus();
		String assignee = issue.getAssignee();
		String author = issue.getAuthor();
		long created = issue.getCreatedTimestamp();
		long updated = issue.getUpdatedOnTimestamp();
		// Only a positive value replaces the timestamp.
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}
		// The closed check is an exact, case-sensitive match of the status against the configured
		// closed states; with none configured, no item is ever closed.
		boolean closed = closedStates.contains(status);
		String issueUrl = TfsWorkItemUtils.createWorkItemLink(url, id, issue.getProjectName());
		List<String> additionalFieldNames = customFields.extractFirstList();
		// "Work Item Type" is always added as the last name unless configured already, so the
		// names and values lists keep the same length and order.
		if (!additionalFieldNames.contains(WORK_ITEM_TYPE_FIELD_NAME)) {
			additionalFieldNames.add(WORK_ITEM_TYPE_FIELD_NAME);
		}
		List<String> additionalFieldValues = getAdditionalFieldValues(issue, additionalFieldNames);
		String parentId = issue.getParentId();

		return new MelnevoIssue(id, subject, assignee, author, description, created, updated, status, closed, issueUrl,
				additionalFieldNames, additionalFieldValues, parentId);
	}

	/** Retrieves the values of all configured custom fields from the given issue. */
	private List<String> getAdditionalFieldValues(TfsWorkItem issue, List<String> customFieldNames) {
		return CollectionUtils.map(customFieldNames, fieldName -> getAdditionalFieldValue(issue, fieldName));
	}

	/** Extracts the field value for the given field name or {@code null} if it is not present. */
	private String getAdditionalFieldValue(TfsWorkItem issue, String fieldName) {
		Map<String, String> fields = issue.getFields();

		String referenceName = getFieldReferenceName(fieldName);
		// A missing value yields null, so each name keeps a value at the same position in the
		// values list.
		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		}

		return null;
	}
}
