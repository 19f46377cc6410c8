package com.melnevo.index.issues.tfs;

import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TfsWorkItemUtils;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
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
 * A generic synchronizer class for TFS / Azure DevOps work items.
 */
public abstract class TfsWorkItemSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	/**
	 * Used to warn about configured custom fields that the repository does not define.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Area parameter */
	public static final String AREA_PARAMETER = "area";

	/** Item Type parameter */
	public static final String ITEM_TYPE_PARAMETER = "item-type";

	/** Closed State parameter */
	public static final String CLOSED_STATE_PARAMETER = "closed-state";

	/** Include History parameter */
	public static final String INCLUDE_HISTORY_PARAMETER = "include-history";

	public static final String INCLUDE_SUB_AREAS_PARAMETER = "include-sub-areas";

	public static final String INCLUDE_LINKS_PARAMETER = "include-links";

	/** Whether to include results from subareas */
	@StepParameter(value = INCLUDE_SUB_AREAS_PARAMETER, optional = true)
	private boolean includeSubAreas = false;

	/** Whether to include the history of issue changes or only the last revision */
	@StepParameter(value = INCLUDE_HISTORY_PARAMETER, optional = true)
	private boolean includeHistory = true;

	/** Whether to include links to other issues */
	@StepParameter(value = INCLUDE_LINKS_PARAMETER, optional = true)
	private boolean fetchParentLinks = false;

	/** Timeout and retry policies. */
	@StepParameterObject
	private final TimeoutRetryPolicy.StepParameters retryPolicy = new TimeoutRetryPolicy.StepParameters();

	/** The area paths to retrieve work items from. */
	@StepParameter(value = AREA_PARAMETER, optional = true)
	private final Set<String> areaPaths = new HashSet<>();

	/** Work Items are only shown as closed if they are in one of these states */
	@StepParameter(value = CLOSED_STATE_PARAMETER, optional = true)
	protected final Set<String> closedStates = new HashSet<>();

	/**
	 * Created in init, so every fetch method requires init to have run first.
	 */
	private IWorkItemRestClient workItemRestClient;

	private TfsWorkItemRevisionFetcher revisionFetcher;

	/**
	 * List of all extended fields that are queried from TFS, added to the configured ones.
	 */
	private static final String[] FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = { "System.Id", "System.Title",
			"System.AssignedTo", "System.CreatedBy", "System.Description", "Microsoft.VSTS.TCM.ReproSteps",
			"System.CreatedDate", "System.ChangedDate", "System.State", "System.AreaPath", "System.TeamProject",
			"System.WorkItemType" };

	/**
	 * The name of the custom field which is used to store the Work item type. Since the Work Item type is used in
	 * Melnevo as additional field to distinguish tasks, we use the name here.
	 */
	public static final String WORK_ITEM_TYPE_FIELD_NAME = "Work Item Type";

	/**
	 * A bidirectional mapping between the field names and reference names of all fields in the TFS Work Item Tracking
	 * instance. Note that this map contains the names of all default fields in addition to any custom fields.
	 */
	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	/** {@inheritDoc} */
	@Override
	protected void init() throws BugTrackerException {
		// The client is built before the revision fetcher, which shares it for all revision calls.
		workItemRestClient = new TfsHttpConnection(url, userName, password, retryPolicy.createRetryPolicy())
				.createWorkItemRestClient();
		revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient, RestClientUtils::execute);

		try {
			// Must be loaded before checkCustomFields and any field lookup, since
			// getFieldReferenceName reads this map without a null check.
			fieldNameToReferenceNameMapping =
					RestClientUtils.execute(workItemRestClient.getFieldDefinitions())
							.getNameToReferenceNameMapping();
			checkCustomFields();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}

		determineStandardFieldTypeMappings();
	}

	/** Setup standard field type mappings */
	private void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/** Checks if all custom fields in the configuration are actually defined for the queried TFS repository. */
	private void checkCustomFields() {
		// Unknown fields only produce a warning; they are later left out of the field query and
		// get null values.
		for (String fieldName : customFields.extractFirstList()) {
			if (getFieldReferenceName(fieldName) == null) {
				LOGGER.warn(String.format("The custom field '%s' does not exist in the repository", fieldName));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		List<String> ids = retrieveUpdatedIssueIds(lastScanTimestamp);

		// IDs are fetched in batches of 150 joined by commas, so 400 IDs make three requests of
		// 150, 150 and 100.
		UnmodifiableIterator<List<String>> iterator = Iterators.partition(ids.iterator(), 150);
		while (iterator.hasNext()) {

			String idString = String.join(",", iterator.next());

			try {
				// With parent links the full work item with relations is requested instead of the
				// selected field list.
				if (fetchParentLinks) {
					reportIssues(RestClientUtils.execute(workItemRestClient.getWorkItemsWithRelations(idString))
							.getWorkItems(), lastScanTimestamp);
				} else {
					reportIssues(
							RestClientUtils.execute(workItemRestClient.getWorkItems(idString, getFieldsQueryString()))
									.getWorkItems(), lastScanTimestamp);
				}
			} catch (ServiceCallException e) {
				// A failed batch aborts the whole scan; batches reported before it stay reported.
				throw new BugTrackerException("Retrieving the work items from the repository failed.", e);
			}
		}
	}

	/**
	 * Retrieves IDs for all issues that have been created or updated since the last scan.
	 */
	private List<String> retrieveUpdatedIssueIds(long lastScanTimestamp) throws BugTrackerException {
		// Only the id column is selected here; full fields are loaded per batch afterwards.
		String wiql = TfsWorkItemUtils.createWiqlQueryString(lastScanTimestamp, projects, areaPaths, includeSubAreas,
				getItemTypes(), Collections.singletonList("id"));
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		try {
			return RestClientUtils.execute(workItemRestClient.getWorkItemIds(query)).getWorkItemIds();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", e);
		}
	}

	/**
	 * Retrieves the configured + the pre-set fields from TFS that are always queried as they are used in the synchronizer.
	 */
	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<>();

		// Configured names may be display names or reference names; both resolve to reference
		// names, and unknown ones are skipped.
		for (String field : customFields.extractFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}

		// The fixed fields are appended after the custom ones and may repeat a custom field given
		// by the user.
		fields.addAll(Arrays.asList(FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS));

		return StringUtils.concat(fields, ",");
	}

	/** Performs a bidirectional lookup of a field name to its internal reference name and vice versa. */
	private String getFieldReferenceName(String nameOrReferenceName) {
		// Reference names are checked first, so a string that is both a reference name and a
		// display name is taken as the reference name.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			// the user has directly entered the reference name in the config instead of the name
			return nameOrReferenceName;
		} else if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		}
		return null;
	}

	/** Update issue index */
	private void reportIssues(List<TfsWorkItem> idResult, long lastScanTimestamp)
			throws StorageException, BugTrackerException {
		List<T> convertedIssues = retrieveConvertedIssueHistory(idResult, lastScanTimestamp);
		reportNewIssues(convertedIssues);
	}

	/** Retrieve and convert the history of the updated issues */
	private List<T> retrieveConvertedIssueHistory(List<TfsWorkItem> workItems, long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Without history only the current revision is used, and only if it changed after the last
		// scan.
		if (!includeHistory) {
			return CollectionUtils.filterAndMap(workItems,
					item -> item.getUpdatedOnTimestamp() > lastScanTimestamp, this::convertIssue);
		}
		// Issues unknown to the index get history back to initialTimestamp, known ones only since
		// the last scan.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(CollectionUtils.map(workItems, TfsWorkItem::getId));

		List<T> result = new ArrayList<>();
		for (TfsWorkItem workItem : workItems) {
			List<TfsWorkItem> revisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());
			Optional<TfsWorkItem> lowerBoundary = Optional.empty();

			long boundaryTimestamp;

			// If the issue is new in Melnevo, we want every revision after the initial timestamp.
			if (newIssues.contains(workItem.getId())) {
				boundaryTimestamp = initialTimestamp;
				// The newest revision older than initialTimestamp records the issue's state at
				// that timestamp.
				lowerBoundary = revisions.stream().filter(
								revision -> revision.getUpdatedOnTimestamp() < boundaryTimestamp)
						.max(Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
			} else {
				boundaryTimestamp = lastScanTimestamp;
			}

			// Include all revisions after the calculated boundary
			for (TfsWorkItem revision : revisions) {
				// A revision exactly at the boundary is kept.
				if (revision.getUpdatedOnTimestamp() < boundaryTimestamp) {
					// We only want revisions that are at least as recent as the boundary.
					continue;
				}
				result.add(convertIssue(revision));
			}

			// If there is one revision before the boundary, use it as the oldest revision in the index.
			lowerBoundary.ifPresent(tfsWorkItem -> result.add(convertIssue(tfsWorkItem, initialTimestamp)));
		}
		return result;
	}

	/**
	 * Null requests no expansion; "relations" is needed for parent IDs when links are enabled.
	 */
	private String getExpandOption() {
		if (fetchParentLinks) {
			return "relations";
		}
		return null;
	}

	/**
	 * Convert the TFS work item into a melnevo issue. Any field that is not available on Azure DevOps but used for
	 * Melnevo issues will be set to {@code null}.
	 */
	protected T convertIssue(TfsWorkItem issue) {
		// -1 keeps the work item's own update timestamp.
		return convertIssue(issue, -1);
	}

	/**
	 * Converts the TFS work item as {@link #convertIssue(TfsWorkItem)}, but sets the updated timestamp to
	 * overrideUpdateTimestamp if it is set to a positive value.
	 *
	 * @param overrideUpdateTimestamp the timestamp the updated timestamp should be set to. Pass a negative number to
	 *                                use the work items actual timestamp.
	 */
	protected T convertIssue(TfsWorkItem issue, long overrideUpdateTimestamp) {
		String id = issue.getId();
		String subject = issue.getTitle();
		String description = issue.getDescriptionOrStepsToReproduce();
		String status = issue.getStatus();
		String assignee = issue.getAssignee();
		String author = issue.getAuthor();
		long created = issue.getCreatedTimestamp();
		long updated = issue.getUpdatedOnTimestamp();
		// Zero is treated like a negative value and keeps the actual timestamp.
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}

		// State matching uses Set.contains and so is exact and case-sensitive.
		boolean closed = closedStates.contains(status);
		String issueUrl = TfsWorkItemUtils.createWorkItemLink(url, id, issue.getProjectName());

		List<String> additionalFieldNames = customFields.extractFirstList();
		// The work item type is always an additional field, as createIssue receives it as the
		// issue type.
		if (!additionalFieldNames.contains(WORK_ITEM_TYPE_FIELD_NAME)) {
			// add work item type which we will use as the issue's type
			additionalFieldNames.add(WORK_ITEM_TYPE_FIELD_NAME);
		}
		List<String> additionalFieldValues = getAdditionalFieldValues(issue, additionalFieldNames);

		String parentId = issue.getParentId();

		MelnevoIssue melnevoIssue = new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, id),
				subject, assignee, author, description, created, updated, status, closed, issueUrl,
				additionalFieldNames, additionalFieldValues, parentId);

		return createIssue(melnevoIssue, getAdditionalFieldValue(issue, WORK_ITEM_TYPE_FIELD_NAME));
	}

	/** Retrieve additions field values */
	private List<String> getAdditionalFieldValues(TfsWorkItem issue, List<String> customFieldNames) {
		return CollectionUtils.map(customFieldNames, fieldName -> getAdditionalFieldValue(issue, fieldName));
	}

	/**
	 * Returns null if the field name cannot be resolved or the work item lacks that field.
	 */
	private String getAdditionalFieldValue(TfsWorkItem issue, String fieldName) {
		Map<String, String> fields = issue.getFields();
		String referenceName = getFieldReferenceName(fieldName);
		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		}
		return null;
	}

	/**
	 * Create an issue based on the given basic issue.
	 */
	protected abstract T createIssue(MelnevoIssue issue, String type);

	/**
	 * Returns the types of work items to retrieve from Azure Devops. If the returned set is empty all types will be
	 * considered.
	 */
	protected abstract Set<String> getItemTypes();
}
