package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.polarion.ws.ProjectWebService_types.User;
import com.polarion.ws.TrackerWebService_types.Category;
import com.polarion.ws.TrackerWebService_types.Custom;
import com.polarion.ws.TrackerWebService_types.EnumOptionId;
import com.polarion.ws.TrackerWebService_types.LinkedWorkItem;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.polarion.ws.types.Text;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class contains all util methods used for resolving fields of {@link WorkItem}s to MelnevoAPI recognizable format.
 */
public class PolarionWorkItemFieldResolvingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String WORK_ITEM_ID_SEPARATOR = "${WorkItem}";

	private static final String DOCUMENT_NAME_SEPARATOR = "#";

	private static final String DATE_FORMAT = "dd-MM-yyyy_HH:mm:ss";

	private static final String REVISION_SEPARATOR = "%";

	/** Retrieve only the ids of all {@link User}s. */
	public static List<String> resolveWorkItemAssignees(WorkItem item) {
		// Only user ids are kept; order follows the server array, and the first entry later
		// becomes the main assignee.
		User[] assignees = item.getAssignee();

		List<String> usernames = new ArrayList<>();
		if (assignees != null && assignees.length > 0) {
			usernames.addAll(Arrays.stream(assignees).map(User::getId).collect(Collectors.toList()));
		}

		return usernames;
	}

	/** Resolves the names of components of that {@link WorkItem}. */
	public static List<String> resolveWorkItemComponents(WorkItem item) {
		Category[] categories = item.getCategories();
		List<String> components = new ArrayList<>();
		if (categories != null) {
			components.addAll(Arrays.stream(categories).map(Category::getName).collect(Collectors.toList()));
		}
		return components;
	}

	/**
	 * Resolves the text content of {@link WorkItem}s descriptions. If description is null, then it will set the empty String as an
	 * description value of Melnevo's API parameter.
	 */
	public static String resolveWorkItemDescription(WorkItem item) {
		Text description = item.getDescription();
		String melnevoDescription = "";
		// Missing descriptions become the empty string so callers never get null here.
		if (description != null) {
			melnevoDescription = description.getContent();
		}
		return melnevoDescription;
	}

	/**
	 * Iterates over all configured includedWorkItemLinkRoles to check if that {@link WorkItem} has any
	 * {@link LinkedWorkItem}s of the same {@link PolarionWorkItemLinkRole}. If there is any, then the corresponding ids will be added
	 * to the link target field of the Melnevo's API parameter.
	 *
	 * @see #getIncludedWorkItemIds(PolarionWorkItemLinkRole, LinkedWorkItem[])
	 */
	public static List<String> resolveLinkedWorkItems(WorkItem item, List<PolarionWorkItemLinkRole> includedWorkItemLinkRoles) {
		List<String> linkedRequirements = new ArrayList<>();

		LinkedWorkItem[] linkedWorkItems = item.getLinkedWorkItems();
		LinkedWorkItem[] linkedWorkItemsDerived = item.getLinkedWorkItemsDerived();

		// A role may contribute two entries, one from direct links and one from derived links, so
		// the result is not one entry per role.
		for (PolarionWorkItemLinkRole workItemLinkRole : includedWorkItemLinkRoles) {
			if (workItemLinkRole.getName() != null) {
				linkedRequirements.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItems));
			}
			if (workItemLinkRole.getOppositeName() != null) {
				linkedRequirements.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItemsDerived));
			}
		}

		return linkedRequirements;
	}

	/**
	 * <p>
	 * This method is directly called by {@link #resolveLinkedWorkItems(WorkItem, List)} method. Builds a string of work item ids.
	 * These ids are the work items that are linked with the given work item with a specified link role. If there exists only one
	 * such work item id, then the returning string field contains only that id.
	 * </p>
	 * <p>
	 * If there exist more than one work item with the same role, then the returning string includes all ids as following:
	 * <ul>
	 * <li><b>Output: </b> id1, id2, id3, ..., idN</li>
	 * <li><b>Input: </b>
	 * 
	 * <ul>
	 * <li>PW1 (has id1), PW2 (has id2), ..., PWN (has idN) are the work items linked by a specific link role</li>
	 * <li>WI (has idI) is the work item that the method is running on.</li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * @param workItemLinkRole
	 *            The link role the linked work items must have.
	 * @param linkedWorkItems
	 *            The list of {@link LinkedWorkItem}s.
	 */
	private static String getIncludedWorkItemIds(PolarionWorkItemLinkRole workItemLinkRole,
												 LinkedWorkItem[] linkedWorkItems) {
		StringBuilder linkedIds = new StringBuilder();

		// Null or empty link arrays yield an empty string, not null, so an entry is still added
		// for the role.
		if (linkedWorkItems == null || linkedWorkItems.length == 0) {
			return linkedIds.toString();
		}

		List<LinkedWorkItem> includedLinkedWorkItems =
				Arrays.stream(linkedWorkItems).filter(workItem -> workItem.getRole().getId().equals(workItemLinkRole.getId()))
						.collect(Collectors.toList());

		if (!includedLinkedWorkItems.isEmpty()) {
			for (LinkedWorkItem includedLinkedWorkItem : includedLinkedWorkItems) {
				String linkedWorkItemUri = includedLinkedWorkItem.getWorkItemURI();
				// Takes the text after the last work item marker in the URI. For a URI ending in
				// "${WorkItem}REQ-1%42" this first yields "REQ-1%42".
				String linkedWorkItemIdFront = StringUtils.getLastPart(linkedWorkItemUri, WORK_ITEM_ID_SEPARATOR);
				int revIndex = linkedWorkItemIdFront.indexOf(REVISION_SEPARATOR);
				if (revIndex != -1) {
					// Strips a revision suffix, so "REQ-1%42" becomes "REQ-1".
					linkedWorkItemIdFront = linkedWorkItemIdFront.substring(0, revIndex);
				}
				linkedIds.append(linkedWorkItemIdFront).append(", ");
			}
			// Removes the trailing ", " left by the loop; two deletes match its two characters.
			// For ids A and B the result is "A, B".
			linkedIds.deleteCharAt(linkedIds.length() - 1);
			linkedIds.deleteCharAt(linkedIds.length() - 1);
		}

		return linkedIds.toString();
	}

	/**
	 * Returns the ids of the parent work items, taken from the linked work item ids that belong to the "has parent" link role.
	 */
	public static List<String> getWorkItemParentIds(List<String> includedLinkRoles,
													List<String> includedWorkItems) {
		List<String> parentIds = new ArrayList<>();
		String parentLinkId = "has parent";
		// Relies on both lists being in the same order, so the link-role index also indexes its
		// joined id string.
		int index = includedLinkRoles.indexOf(parentLinkId);
		if (index != -1) {
			String ids = includedWorkItems.get(index);
			if (ids != null && !ids.isEmpty()) {
				// Ids are joined with ", ", so splitting on the same separator yields clean ids.
				parentIds.addAll(Arrays.asList(ids.split(", ")));
			}
		}

		return parentIds;
	}

	/**
	 * Custom field of {@link WorkItem} is represented by a pair of key and value fields. They will be matched with the same fields of
	 * {@link ExternalToolIssueCustomField} and then that custom field of {@link WorkItem} will be included in the
	 * {@link PolarionWorkItemToRequirementResolvingUtils#buildRequirement(WorkItem, Map, String, PolarionImportConfiguration)}.
	 *
	 * @return The list of {@link ExternalToolIssueCustomField}.
	 */
	public static List<ExternalToolIssueCustomField> resolveWorkItemCustomFields(WorkItem item,
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFieldsByFieldIdByWorkItemType) {
		Custom[] workItemCustomFields = item.getCustomFields();
		List<ExternalToolIssueCustomField> customFields = new ArrayList<>();

		if (workItemCustomFields == null) {
			return customFields;
		}

		for (Custom workItemCustomField : workItemCustomFields) {
			Object workItemCustomFieldValue = workItemCustomField.getValue();
			// The lookup uses the work item type and field key, so the same key may map
			// differently per type. The returned field object is mutated in place below.
			ExternalToolIssueCustomField customField =
					customFieldsByFieldIdByWorkItemType.getValue(item.getType().getId(), workItemCustomField.getKey());

			if (customField == null) {
				// A field with no configured mapping is logged and skipped.
				LOGGER.error("Cannot be converted to correct value for the custom field: " + String.valueOf(workItemCustomFieldValue));
			} else {
				String mappedCustomFieldValue = getMappedCustomFieldValue(customField, workItemCustomFieldValue);
				customField.setValue(mappedCustomFieldValue);
				customFields.add(customField);
			}
		}
		return customFields;
	}

	/** Resolves the document name from the module URI of the {@link WorkItem}. */
	public static String resolveDocumentNameFromModuleUri(WorkItem workItem) {
		String moduleUri = workItem.getModuleURI();
		if (moduleUri == null) {
			return "";
		}
		// Without a "#" indexOf returns -1, making startIdx 0, which the check below treats as no
		// document name.
		int startIdx = moduleUri.indexOf(DOCUMENT_NAME_SEPARATOR) + 1;
		int endIdx = moduleUri.length();
		if (moduleUri.contains(REVISION_SEPARATOR)) {
			// The last "%" marks the revision suffix, so "space#Doc%12" yields "Doc".
			endIdx = moduleUri.lastIndexOf(REVISION_SEPARATOR);
		}

		String documentName = "";
		if (startIdx != 0 && endIdx >= 0 && endIdx <= moduleUri.length()) {
			documentName = moduleUri.substring(startIdx, endIdx);
		}
		return documentName;
	}

	/** Maps {@link Object} value to the specific value type of {@link ExternalToolIssueCustomField}. */
	private static String getMappedCustomFieldValue(
			ExternalToolIssueCustomField customField,
			Object workItemCustomFieldValue) {
		String mappedCustomFieldValue;

		switch (customField.getType()) {
			case "dateTime":
				// Casts assume the configured type matches the runtime value; a mismatch throws
				// ClassCastException.
				GregorianCalendar date = (GregorianCalendar) workItemCustomFieldValue;
				// The date is formatted with the fixed pattern, for example "05-03-2021_14:07:09".
				mappedCustomFieldValue = DateUtils.formatDate(date.getTimeInMillis(), DATE_FORMAT);
				break;
			case "Text":
				mappedCustomFieldValue = ((Text) workItemCustomFieldValue).getContent();
				break;
			case "EnumOptionId":
				mappedCustomFieldValue = ((EnumOptionId) workItemCustomFieldValue).getId();
				break;
			default:
				// Any other configured type falls back to the value's string form, or "null" for a
				// null value.
				mappedCustomFieldValue = String.valueOf(workItemCustomFieldValue);
				break;
		}

		return mappedCustomFieldValue;
	}

}
