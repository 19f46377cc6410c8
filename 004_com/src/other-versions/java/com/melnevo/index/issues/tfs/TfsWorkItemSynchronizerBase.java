package com.melnevo.index.issues.tfs;

import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;
import com.melnevo.core.rest.scheduling.HttpRequestRateLimiter;
import com.melnevo.core.rest.scheduling.HttpRequestSchedulers;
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
 * An {@link IssueTrackerSynchronizerBase} for TFS and Azure DevOps work items.
 */
public abstract class TfsWorkItemSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Collection of areas to extract bugs for as full area paths. Leave empty to
	 * extract all bugs of every area.
	 */
	public static final String AREA_PARAMETER = "area";

	/**
	 * Which item types to retrieve.
	 */
	public static final String ITEM_TYPE_PARAMETER = "item-type";

	/**
	 * States that represent a closed state.
	 */
	public static final String CLOSED_STATE_PARAMETER = "closed-state";

	/**
	 * Whether each full revision history of a work item is retrieved, or just the
	 * last revision.
	 */
	public static final String INCLUDE_HISTORY_PARAMETER = "include-history";

	/**
	 * Whether issues are retrieved that fall under the given areas only as exact
	 * matches or as both exact matches and sub-areas.
	 */
	public static final String INCLUDE_SUB_AREAS_PARAMETER = "include-sub-areas";

	/**
	 * Whether any parent links on work items are fetched.
	 */
	public static final String INCLUDE_LINKS_PARAMETER = "include-links";

	/** Whether issues of sub-areas of the given areas are retrieved as well. */
	@StepParameter(value = INCLUDE_SUB_AREAS_PARAMETER, optional = true)
	private boolean includeSubAreas = false;

	/** Whether each full revision history of a work item is retrieved, or just the last revision. */
	@StepParameter(value = INCLUDE_HISTORY_PARAMETER, optional = true)
	private boolean includeHistory = true;

	/** Whether any parent links on work items are fetched. */
	@StepParameter(value = INCLUDE_LINKS_PARAMETER, optional = true)
	private boolean fetchParentLinks = false;

	@StepParameterObject
	private final TimeoutRetryPolicy.StepParameters retryPolicy = new TimeoutRetryPolicy.StepParameters();

	/** @see #AREA_PARAMETER */
	@StepParameter(value = AREA_PARAMETER, optional = true)
	private final Set<String> areaPaths = new HashSet<>();

	/** @see #CLOSED_STATE_PARAMETER */
	@StepParameter(value = CLOSED_STATE_PARAMETER, optional = true)
	protected final Set<String> closedStates = new HashSet<>();

	/** {@link IWorkItemRestClient} instance for communication with TFS. */
	private IWorkItemRestClient workItemRestClient;

	/** Rate-limited scheduler for the HTTP requests. */
	private HttpRequestRateLimiter requestScheduler;

	/** The {@link TfsWorkItemRevisionFetcher} instance. */
	private TfsWorkItemRevisionFetcher revisionFetcher;

	/** Fields that are always queried from the TFS server (id, assignee, status, etc.). */
	private static final String[] FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = { "System.Id", "System.Title",
			"System.AssignedTo", "System.CreatedBy", "System.Description", "Microsoft.VSTS.TCM.ReproSteps",
			"System.CreatedDate", "System.ChangedDate", "System.State", "System.AreaPath", "System.TeamProject",
			"System.WorkItemType" };

	/** Name of the "Work Item Type" field. */
	public static final String WORK_ITEM_TYPE_FIELD_NAME = "Work Item Type";

	/** Mapping from field names to field reference names. */
	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	/** {@inheritDoc} Retrieves the field definitions of the TFS repository. */
	@Override
	protected void init() throws BugTrackerException {
		// The client, scheduler and revision fetcher must all exist before any of the retrieval
		// methods run, since none of them checks for null.
		workItemRestClient = new TfsHttpConnection(url, userName, password, retryPolicy.createRetryPolicy())
				.createWorkItemRestClient();
		// All requests in this synchronizer go through this one scheduler, so the rate limit keyed
		// by the URL covers field definitions, id queries, batches and revisions alike.
		requestScheduler = HttpRequestSchedulers.withLimitedRequestRate(url);
		revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient, requestScheduler);

		try {
			// The mapping must be loaded before checkCustomFields and before any field query
			// string or conversion, because getFieldReferenceName reads it without a null check.
			fieldNameToReferenceNameMapping = requestScheduler.schedule(workItemRestClient.getFieldDefinitions())
					.getNameToReferenceNameMapping();
			// Unknown custom fields only log a warning; they are later dropped from the query and
			// get null values on conversion.
			checkCustomFields();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}

		determineStandardFieldTypeMappings();
	}

	private void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/**
	 * Check if the given custom fields are contained in the TFS project.
	 */
	private void checkCustomFields() {
		// A name counts as known if it is either a display name or a reference name of some field.
		for (String fieldName : customFields.extractFirstList()) {
			if (getFieldReferenceName(fieldName) == null) {
				LOGGER.warn(String.format("The custom field '%s' does not exist in the repository", fieldName));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		List<String> ids = retrieveUpdatedIssueIds(lastScanTimestamp);

		// Request the work items in batches of 150 ids.
		UnmodifiableIterator<List<String>> idPartitions = Iterators.partition(ids.iterator(), 150);
		// Each batch is fetched and reported before the next is requested, so a failure in a later
		// batch leaves earlier batches already reported.
		while (idPartitions.hasNext()) {
			String idString = String.join(",", idPartitions.next());
			try {
				// With parent links the work items are fetched with relations and without the
				// explicit field list.
				if (fetchParentLinks) {
					reportIssues(requestScheduler.schedule(workItemRestClient.getWorkItemsWithRelations(idString))
							.getWorkItems(), lastScanTimestamp);
				} else {
					reportIssues(requestScheduler
							.schedule(workItemRestClient.getWorkItems(idString, getFieldsQueryString()))
							.getWorkItems(), lastScanTimestamp);
				}
			} catch (ServiceCallException e) {
				throw new BugTrackerException("Retrieving the work items from the repository failed.", e);
			}
		}
	}

	/**
	 * Retrieves all ids of work items that are newer than
	 * <code>lastScanTimestamp</code>.
	 */
	private List<String> retrieveUpdatedIssueIds(long lastScanTimestamp) throws BugTrackerException {
		// Only the id column is requested; the full items are loaded afterwards in batches.
		String wiql = TfsWorkItemUtils.createWiqlQueryString(lastScanTimestamp, projects, areaPaths, includeSubAreas,
				getItemTypes(), Collections.singletonList("id"));
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		try {
			List<String> ids = requestScheduler.schedule(workItemRestClient.getWorkItemIds(query)).getWorkItemIds();
			return ids;
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", e);
		}
	}

	/**
	 * Creates the string that represents all fields to query from the TFS server.
	 */
	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<>();
		// Custom fields come first and the fixed fields after them; a custom field that is also a
		// fixed field appears twice in the list.
		for (String field : customFields.extractFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}
		// add standard fields
		fields.addAll(Arrays.asList(FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS));
		return StringUtils.concat(fields, ",");
	}

	/** Returns the reference name for the given name if there is any, and null otherwise. */
	private String getFieldReferenceName(String nameOrReferenceName) {
		// Reference names are checked first, so a string that is both a reference name and a
		// display name is returned unchanged.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			return nameOrReferenceName;
		}
		if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		}
		return null;
	}

	/**
	 * Converts the given work items and report all work items that are newer than
	 * <code>lastScanTimestamp</code>.
	 */
	private void reportIssues(List<TfsWorkItem> workItems, long lastScanTimestamp)
			throws StorageException, BugTrackerException {
		reportNewIssues(retrieveConvertedIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * Retrieves the history of the issues represented by the given work items if
	 * history extraction is enabled and converts the history to
	 * {@link MelnevoIssue}s.
	 * <p>
	 * TFS work item with a timestamp that is before the given
	 * {@code lastScanTimestamp} are not added to the result, which is especially
	 * important when a work item was created after the
	 * {@code lastScanTimestamp}, as in this case it would otherwise be reported
	 * with an initial timestamp that is before the given
	 * {@code lastScanTimestamp}. This would cause the ITS master branch to not
	 * contain the work item.
	 */
	private List<T> retrieveConvertedIssueHistory(List<TfsWorkItem> workItems, final long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Without history only the current state of each item is reported, and only if it changed
		// strictly after the last scan.
		if (!includeHistory) {
			return CollectionUtils.filterAndMap(workItems,
					workItem -> workItem.getUpdatedOnTimestamp() > lastScanTimestamp, this::convertIssue);
		}

		// issues that are not known yet are reported starting from the initial timestamp
		Set<String> newIssues = filterToUnknownIssuesByExternalId(CollectionUtils.map(workItems, TfsWorkItem::getId));
		List<T> result = new ArrayList<>();

		for (TfsWorkItem workItem : workItems) {
			// This makes one paged request series per work item, so enabling history multiplies
			// the request count by the number of updated items.
			List<TfsWorkItem> revisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());
			Optional<TfsWorkItem> lowerBoundary = Optional.empty();

			long boundaryTimestamp;
			if (newIssues.contains(workItem.getId())) {
				boundaryTimestamp = initialTimestamp;
				// get the latest revision before the initial timestamp
				lowerBoundary = revisions.stream().filter(u -> u.getUpdatedOnTimestamp() < boundaryTimestamp).max(
						Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
			} else {
				boundaryTimestamp = lastScanTimestamp;
			}
			for (TfsWorkItem revision : revisions) {
				// The bound is inclusive here, while the no-history path uses a strict
				// greater-than on lastScanTimestamp.
				if (revision.getUpdatedOnTimestamp() >= boundaryTimestamp) {
					result.add(convertIssue(revision));
				}
			}
			// Report the boundary revision with the initial timestamp.
			lowerBoundary.ifPresent(u -> result.add(convertIssue(u, initialTimestamp)));
		}
		return result;
	}

	/**
	 * Returns the expand option for work item request. <code>null</code> if no
	 * expansion should be performed.
	 */
	private String getExpandOption() {
		if (fetchParentLinks) {
			return "relations";
		}
		return null;
	}

	/**
	 * Converts a {@link TfsWorkItem} to a {@link MelnevoIssue}.
	 */
	private T convertIssue(TfsWorkItem issue) {
		// -1 is not positive, so the revision keeps its own update timestamp.
		return convertIssue(issue, -1);
	}

	/**
	 * Converts a {@link TfsWorkItem} to a {@link MelnevoIssue}.
	 */
	private T convertIssue(TfsWorkItem issue, long overrideUpdateTimestamp) {
		String id = issue.getId();
		String subject = issue.getTitle();
		String description = issue.getDescriptionOrStepsToReproduce();

		String status = issue.getStatus();
		String assignee = issue.getAssignee();
		String author = issue.getAuthor();

		long created = issue.getCreatedTimestamp();
		long updated = issue.getUpdatedOnTimestamp();

		// Override time stamp (specific to update crawling)
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}

		// determine if the issue is closed
		boolean closed = closedStates.contains(status);

		String issueUrl = TfsWorkItemUtils.createWorkItemLink(url, id, issue.getProjectName());

		// get custom fields
		List<String> additionalFieldNames = customFields.extractFirstList();
		// The work item type is always stored as an additional field, even if it was not
		// configured as a custom field.
		if (!additionalFieldNames.contains(WORK_ITEM_TYPE_FIELD_NAME)) {
			// This adds to the list returned by extractFirstList; if that list is shared, the
			// added name persists across calls.
			additionalFieldNames.add(WORK_ITEM_TYPE_FIELD_NAME);
		}
		// Values line up with names by position; a field that is unknown or missing on the item
		// yields null.
		List<String> additionalFieldValues = getAdditionalFieldValues(issue, additionalFieldNames);

		// determine parent id
		String parentId = issue.getParentId();

		// create issue
		MelnevoIssue melnevoIssue = new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, id),
				subject, assignee, author, description, created, updated, status, closed, issueUrl,
				additionalFieldNames, additionalFieldValues, parentId);

		// The work item type read here may be null if the field is absent from the item's fields.
		return createIssue(melnevoIssue, getAdditionalFieldValue(issue, WORK_ITEM_TYPE_FIELD_NAME));
	}

	/** Returns the values of the given custom fields. */
	private List<String> getAdditionalFieldValues(TfsWorkItem issue, List<String> customFieldNames) {
		return CollectionUtils.map(customFieldNames,
				fieldName -> getAdditionalFieldValue(issue, fieldName));
	}

	/** Returns the value of the given custom field. */
	private String getAdditionalFieldValue(TfsWorkItem issue, String fieldName) {
		Map<String, String> fields = issue.getFields();
		String referenceName = getFieldReferenceName(fieldName);
		// Null is returned both for unknown field names and for fields the item does not carry.
		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		}
		return null;
	}

	/**
	 * Creates an instance of {@code T} to be reported to the indexer.
	 *
	 * @param issue    issue containing all information
	 * @param workItemType the work item type of the given work item
	 */
	protected abstract T createIssue(MelnevoIssue issue, String workItemType);

	/**
	 * Returns the set of all work item types needed to be pulled and indexed.
	 *
	 * @return a set of work item types
	 */
	protected abstract Set<String> getItemTypes();
}
