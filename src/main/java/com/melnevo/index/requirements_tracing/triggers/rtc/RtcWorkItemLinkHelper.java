/*
 * Turns a work item's links into a map from link role name to the IDs of the linked work items.
 * Each link's role comes from its name. URI references yield the numeric ID parsed from the target
 * URI, while item references yield the internal ID of the other end, translated through a lookup
 * map. Links with an unknown role, an unknown reference type or missing data are logged and
 * skipped.
 */
package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.index.issues.rtc.WorkItem;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

public class RtcWorkItemLinkHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The whole URI must match; for example, ".../com.ibm.team.workitem.WorkItem/123" yields
	 * "123".
	 */
	private static final Pattern WORK_ITEM_URI_PATTERN = Pattern
			.compile(".*/com.ibm.team.workitem.WorkItem/(?<workItemId>\\d+)");

	/** Extracts all link types from the given auditable links. */
	public static Map<String, List<String>> extractLinkRoles(WorkItem workItem,
			Map<String, String> internalIdLookup) {
		List<WorkItem.AuditableLink> links = workItem.getLinks();
		if (links == null) {
			// A missing link list gives an empty immutable map, while the normal result is a
			// mutable HashMap.
			return Collections.emptyMap();
		}
		Map<String, List<String>> linkRoleToIds = new HashMap<>();
		for (WorkItem.AuditableLink link : links) {
			Pair<String, String> linkRoleAndId = getLinkRoleAndId(link, workItem, internalIdLookup);
			if (linkRoleAndId == null) {
				// In case we could not determine a valid link type, skip this work item link.
				continue;
			}
			String linkRoleName = linkRoleAndId.getFirst();
			String workItemId = linkRoleAndId.getSecond();
			// The role is recorded even when the ID is null, so an unresolved target still shows
			// up as the role with an empty list; IDs keep the order of the links.
			linkRoleToIds.putIfAbsent(linkRoleName, new ArrayList<>());
			if (workItemId != null) {
				linkRoleToIds.get(linkRoleName).add(workItemId);
			}
		}
		return linkRoleToIds;
	}

	private static Pair<String, String> getLinkRoleAndId(WorkItem.AuditableLink link, WorkItem workItem,
			Map<String, String> internalIdLookup) {
		ERtcWorkItemLinkRole linkRole = ERtcWorkItemLinkRole.fromType(link.getName());
		// fromType returns null for names it does not know, and the link is dropped.
		if (linkRole == null) {
			LOGGER.error("Unknown link type " + link.getName() + " in work item " + workItem.getId()
					+ ". Skipping this link type.");
			return null;
		}
		String referenceType = link.getTargetReferenceType();
		// Comparing with the constant on the left sends a null reference type to the error branch
		// instead of throwing.
		if ("URI_REFERENCE".equals(referenceType)) {
			return getLinkForUriReference(workItem, linkRole, link.getTargetUri());
		} else if ("ITEM_REFERENCE".equals(referenceType)) {
			// We have to use link.getSourceItemId() and link.getTargetItemId() to figure out the direction in relation
			// to the work item we are currently reading
			return getLinkForItemReference(workItem, linkRole, link.getSourceItemId(), link.getTargetItemId(),
					internalIdLookup);
		}
		LOGGER.error("Unknown or missing reference type for link " + link.getName() + " of work item " + workItem.getId()
				+ ". Skipping this link.");
		return null;
	}

	private static Pair<String, String> getLinkForUriReference(WorkItem workItem, ERtcWorkItemLinkRole linkRole,
			String targetUri) {
		if (targetUri == null) {
			LOGGER.error("Link " + linkRole.getReadableLinkRole() + " of work item " + workItem.getId()
					+ " does not contain an URI to another work item. Skipping this link.");
			return null;
		}
		Matcher matcher = WORK_ITEM_URI_PATTERN.matcher(targetUri);
		if (!matcher.matches()) {
			LOGGER.error("The URI " + targetUri
					+ " could not be matched against the work item URI pattern. Skipping this link.");
			return null;
		}
		// The ID taken from the URI is used as it is, without the internal-to-visible lookup.
		String workItemId = matcher.group("workItemId");
		return new Pair<>(linkRole.getLinkRoleName(), workItemId);
	}

	/**
	 * Tries to extract a link of the given link role from this work item and the linked work item ID. Returns null if
	 * the source or target item of the link is missing.
	 */
	private static Pair<String, String> getLinkForItemReference(WorkItem workItem, ERtcWorkItemLinkRole linkRole,
			String sourceItemId, String targetItemId, Map<String, String> internalToUserVisibleIds) {
		if (sourceItemId == null || targetItemId == null) {
			LOGGER.error("Missing source or target item for link " + linkRole.getReadableLinkRole() + " in work item "
					+ workItem.getId() + ". Skipping this link.");
			return null;
		}
		String linkRoleName = linkRole.getLinkRoleName();
		String linkedItemId = targetItemId;
		// Links are seen from both ends. If link A→B is read on B, the target equals B's own item
		// ID, so the opposite role is used and A becomes the linked item.
		if (targetItemId.equals(workItem.getItemId())) {
			linkRoleName = linkRole.getOppositeLinkRoleName();
			linkedItemId = sourceItemId;
		}
		// The lookup gives null for items missing from the map, which leaves the role in place
		// without an ID.
		return new Pair<>(linkRoleName, internalToUserVisibleIds.get(linkedItemId));
	}
}
