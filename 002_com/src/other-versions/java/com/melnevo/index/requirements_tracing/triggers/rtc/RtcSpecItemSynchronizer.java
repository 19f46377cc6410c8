package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.rtc.RtcIssueSynchronizer;
import com.melnevo.index.issues.rtc.RtcSynchronizerBase;
import com.melnevo.index.issues.rtc.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An ETL connector that periodically fetches {@link SpecItem}s from a IBM Rational Team Concert server and stores them
 * in the {@link SpecItemIndex}. Additionally for each changed {@link SpecItem} it stores a history entry in the
 * {@link SpecItemHistoryIndex}.
 */
@SuppressWarnings("unused")
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RtcSpecItemSynchronizer extends RtcSynchronizerBase<SpecItem> {

	public static final String WORK_ITEM_LINKS_PARAMETER = "work-item-links";

	/**
	 * Readable link role names; each one is mapped to an RTC link type before fetching.
	 */
	@StepParameter(value = WORK_ITEM_LINKS_PARAMETER, optional = true)
	private List<String> additionalWorkItemLinks = new ArrayList<>();

	/**
	 * Pairs of item type and abbreviation; the first entries also restrict which types are
	 * fetched.
	 */
	@StepParameter(value = "item-type", optional = true)
	private final PairList<String, String> itemTypes = new PairList<>();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemIndex specItemIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	@Override
	protected IssueIndexBase<SpecItem> getIssueIndex() {
		return specItemIndex;
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	/**
	 * Maps the RTC-internal item IDs of the fetched work items to their visible IDs.
	 */
	private Map<String, String> rtcInternalToVisibleId = Collections.emptyMap();

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		// With an empty list no link types are requested and the internal-to-visible id map is not
		// rebuilt.
		List<String> workItemLinkTypes = CollectionUtils.map(additionalWorkItemLinks,
				ERtcWorkItemLinkRole::getTypeForReadableLinkRole);

		List<WorkItem> workItems = api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
				customFields, getItemTypes(), additionalFieldFilter, workItemLinkTypes);
		// The map is rebuilt only from the work items of this run, so links to items that were not
		// modified in this run are not resolved through it. Collectors.toMap throws
		// IllegalStateException if two work items share an internal id.
		if (!additionalWorkItemLinks.isEmpty()) {
			// Links refer to the internal item ID, so remember the visible ID for each internal one
			rtcInternalToVisibleId = workItems.stream()
					.collect(Collectors.toMap(WorkItem::getItemId, WorkItem::getId));
		}

		// The history is built while this map is filled, because createIssue reads
		// rtcInternalToVisibleId.
		reportNewIssues(retrieveIssueHistory(workItems, lastScanTimestamp, workItemLinkTypes));
	}

	@Override
	protected SpecItem createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		MelnevoIssue melnevoIssue = RtcIssueSynchronizer.createMelnevoIssue(workItem, connectorId,
				overrideModificationTimestamp);

		//Extract the work item links from this RTC item
		Map<String, List<String>> linkRolesAndLinkedSpecItems = RtcWorkItemLinkHelper.extractLinkRoles(workItem,
				rtcInternalToVisibleId);
		// Roles and their linked items are split into two parallel lists; the entry at index i of
		// each list belongs to the same role.
		PairList<String, List<String>> linkRolesAndLinkedSpecItemsAsPairList = PairList
				.fromMap(linkRolesAndLinkedSpecItems);

		List<String> linkRoles = linkRolesAndLinkedSpecItemsAsPairList.getFirstList();
		List<List<String>> linkedSpecItems = linkRolesAndLinkedSpecItemsAsPairList.getSecondList();

		String type = melnevoIssue.getAdditionalFieldValue("Type");
		// type may be null if the issue has no value for this field
		if (type == null) {
			// Without a type, the spec item is stored with no type and no abbreviation.
			return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(),
					linkRoles, linkedSpecItems, null, null);
		}
		// The map is rebuilt on every call. If a type appears more than once, the abbreviation
		// from the map is used.
		String typeAbbreviation = itemTypes.toMap().get(type);
		// For a type that is not configured, an abbreviation is generated from its name.
		if (typeAbbreviation == null) {
			// the type is not explicitly given in the configuration and now we have to guess the abbreviation
			typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
		}
		return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles,
				linkedSpecItems, type, typeAbbreviation);
	}

	@Override
	protected Set<String> getItemTypes() {
		// Duplicate types in the configuration collapse into one entry. An empty set is passed on
		// unchanged.
		return new HashSet<>(itemTypes.getFirstList());
	}

}
