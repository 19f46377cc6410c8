/*
 * Fetches work items modified since the last scan, turns them into spec items and records them
 * through the spec item and history indexes that the two getters hand to the base class.
 * retrieveAndReportUpdatedIssues asks the API for items of the configured types, along with the
 * link types named in the work-item-links parameter, then passes the fetched items and their
 * history to reportNewIssues. createIssue builds each spec item from one work item, and reads
 * rtcInternalToVisibleId to turn internal link targets into visible IDs, so that map must be
 * filled from the current fetch first.
 */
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

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

public class RtcSpecItemSynchronizer extends RtcSynchronizerBase<SpecItem> {

	/**
	 * Values are readable link role names; each is mapped to an RTC link type before it is sent to
	 * the API.
	 */
	public static final String WORK_ITEM_LINKS_PARAMETER = "work-item-links";

	@StepParameter(value = WORK_ITEM_LINKS_PARAMETER, optional = true)
	private List<String> additionalWorkItemLinks = new ArrayList<>();

	/**
	 * Each pair is an item type name and its abbreviation; the first values also act as the type
	 * filter for the fetch.
	 */
	@StepParameter(value = "item-type", optional = true)
	private final PairList<String, String> itemTypes = new PairList<String, String>();

	/** Index where spec items' state are stored */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemIndex specItemIndex;

	/** Spec items' history */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	@Override
	protected IssueIndexBase<SpecItem> getIssueIndex() {
		return specItemIndex;
	}

	@Override
	protected IssueHistoryIndexBase<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	/**
	 * Stays empty unless additional link roles are configured; item references whose target is not
	 * in this map end up with a role but no linked ID.
	 */
	private Map<String, String> rtcInternalToVisibleId = Collections.emptyMap();

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		List<String> workItemLinkTypes = CollectionUtils
				.map(additionalWorkItemLinks, ERtcWorkItemLinkRole::getTypeForReadableLinkRole);
		List<WorkItem> workItems = api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp, customFields,
				getItemTypes(), additionalFieldFilter, workItemLinkTypes);
		if (!additionalWorkItemLinks.isEmpty()) {
			// Keys are internal item IDs and values are visible IDs; a duplicate internal ID
			// within one fetch makes toMap throw IllegalStateException.
			rtcInternalToVisibleId = workItems.stream()
					.collect(Collectors.toMap(WorkItem::getItemId, WorkItem::getId));
		}

		reportNewIssues(retrieveIssueHistory(workItems, lastScanTimestamp, workItemLinkTypes));
	}

	@Override
	protected SpecItem createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		MelnevoIssue melnevoIssue = RtcIssueSynchronizer
				.createMelnevoIssue(workItem, connectorId, overrideModificationTimestamp);
		Map<String, List<String>> linkRolesAndLinkedSpecItems = RtcWorkItemLinkHelper
				.extractLinkRoles(workItem, rtcInternalToVisibleId);
		// Splitting the map into a pair list keeps each role and its ID list at the same index in
		// the two lists passed to SpecItem.
		PairList<String, List<String>> linkRolesAndLinkedSpecItemsAsPairList = PairList
				.fromMap(linkRolesAndLinkedSpecItems);
		List<String> linkRoles = linkRolesAndLinkedSpecItemsAsPairList.getFirstList();
		List<List<String>> linkedSpecItems = linkRolesAndLinkedSpecItemsAsPairList.getSecondList();
		String type = melnevoIssue.getAdditionalFieldValue("Type");
		// Without a "Type" field the spec item gets neither a type nor an abbreviation.
		if (type == null) {
			return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles,
					linkedSpecItems, null, null);
		}
		// A configured abbreviation wins; for example, the pair ("Requirement", "REQ") yields
		// "REQ", while an unlisted type falls back to a generated abbreviation.
		String typeAbbreviation = itemTypes.toMap().get(type);
		if (typeAbbreviation == null) {
			typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
		}
		return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles, linkedSpecItems, type,
				typeAbbreviation);
	}

	@Override
	protected Set<String> getItemTypes() {
		// A fresh set is built on each call, so callers may change it without touching the
		// configured pairs.
		return new HashSet<>(itemTypes.getFirstList());
	}
}
