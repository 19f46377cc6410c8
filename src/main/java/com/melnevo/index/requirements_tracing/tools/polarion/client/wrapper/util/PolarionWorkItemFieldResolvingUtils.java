package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.Custom;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class which is used to resolve the fields from a given Polarion {@link WorkItem} to the
 * internal representation {@link
 * com.melnevo.index.requirements_tracing.model.SpecItem}.
 */
public class PolarionWorkItemFieldResolvingUtils
{

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String WORK_ITEM_ID_SEPARATOR = "${WorkItem}";
	private static final String DOCUMENT_NAME_SEPARATOR = "#";
	private static final String REVISION_SEPARATOR = "%";
	private static final String MODULE_FOLDER_PREFIX = "{moduleFolder}";

	/**
	 * Gets the list of assignees for a {@link WorkItem}.
	 */
	public static List<String> resolveWorkItemAssignees(WorkItem item)
	{
		User[] assignees = item.getAssignee();
		List<String> usernames = new ArrayList<>();
		// Null or empty assignee arrays both give an empty, mutable list.
		if (assignees != null && assignees.length > 0)
		{
			usernames.addAll(Arrays.stream(assignees).map(User::getId).collect(Collectors.toList()));
		}
		return usernames;
	}

	/**
	 * Returns the names of the associated {@link Category}s in Polarion.
	 */
	public static List<String> resolveWorkItemComponents(WorkItem item)
	{
		Category[] categories = item.getCategories();
		List<String> components = new ArrayList<>();
		if (categories != null)
		{
			components.addAll(Arrays.stream(categories).map(Category::getName).collect(Collectors.toList()));
		}
		return components;
	}

	/**
	 * Resolves the description of a {@link WorkItem}.
	 */
	public static String resolveWorkItemDescription(WorkItem item)
	{
		Text description = item.getDescription();
		String melnevoDescription = "";

		if (description != null)
		{
			// Without a description the result is "", never null.
			melnevoDescription = description.getContent();
		}

		return melnevoDescription;
	}

	/**
	 * Returns the IDs of the work items linked via the "has parent" link role.
	 */
	public static List<String> getWorkItemParentIds(List<String> includedLinkRoles,
			List<List<String>> includedWorkItems)
	{
		List<String> parentIds = new ArrayList<>();
		// The result is positional: the list at the same index in includedWorkItems belongs to
		// "has parent". If there is no such role, an empty list is returned.
		int index = includedLinkRoles.indexOf("has parent");
		if (index != -1)
		{
			List<String> ids = includedWorkItems.get(index);
			if (ids != null && !ids.isEmpty())
			{
				parentIds.addAll(ids);
			}
		}

		return parentIds;
	}

	/**
	 * Retrieves all {@link WorkItem}s that are included for the configured {@link PolarionWorkItemLinkRole}s.
	 *
	 * @param item                         the {@link WorkItem} whose linked {@link WorkItem}s ought to be resolved
	 * @param includedWorkItemLinkRoles    the {@link PolarionWorkItemLinkRole}s of which the linked {@link
	 *                                     WorkItem}s ought to be resolved
	 * @return the {@link List} of Ids of the linked {@link WorkItem}s contained in the {@code includedWorkItemLinkRoles}
	 */
	public static List<List<String>> resolveLinkedWorkItems(WorkItem item,
			Collection<PolarionWorkItemLinkRole> includedWorkItemLinkRoles)
	{
		List<List<String>> linkedSpecItems = new ArrayList<>();
		LinkedWorkItem[] linkedWorkItems = item.getLinkedWorkItems();
		LinkedWorkItem[] linkedWorkItemsDerived = item.getLinkedWorkItemsDerived();
		for (PolarionWorkItemLinkRole workItemLinkRole : includedWorkItemLinkRoles)
		{
			if (workItemLinkRole.getName() != null)
			{
				// One list is added per non-null name or opposite name, in role order. A role with
				// both adds two entries. getWorkItemParentIds and linkedSpecItems look up lists by
				// position, so this order must match the configured role order.
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItems));
			}

			if (workItemLinkRole.getOppositeName() != null)
			{
				// Derived links are the reverse direction, so the opposite name reads from the
				// derived array.
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItemsDerived));
			}
		}
		return linkedSpecItems;
	}

	/**
	 * Returns a list containing the IDs of all linked {@link WorkItem}s with the given link role.
	 */
	private static List<String> getIncludedWorkItemIds(PolarionWorkItemLinkRole workItemLinkRole,
			LinkedWorkItem[] linkedWorkItems)
	{
		if (linkedWorkItems == null || linkedWorkItems.length == 0)
		{
			// An empty result for an absent or empty array keeps the caller's per-role list count
			// stable.
			return Collections.emptyList();
		}

		List<String> result = new ArrayList<>();
		List<LinkedWorkItem> includedLinkedWorkItems = Arrays.stream(linkedWorkItems)
				.filter(workItem -> workItem.getRole() != null &&
						workItem.getRole().getId().equals(workItemLinkRole.getId()))
				.collect(Collectors.toList());
		if (!includedLinkedWorkItems.isEmpty())
		{
			for (LinkedWorkItem includedLinkedWorkItem : includedLinkedWorkItems)
			{
				String linkedWorkItemUri = includedLinkedWorkItem.getWorkItemURI();
				// the work item URI has the format location${WorkItem}id but we only need the id
				String linkedWorkItemIdFront = StringUtils.getLastPart(linkedWorkItemUri, WORK_ITEM_ID_SEPARATOR);
				int revIndex = linkedWorkItemIdFront.indexOf(REVISION_SEPARATOR);
				if (revIndex != -1)
				{
					// the work item URI might be postfixed with %revision
					linkedWorkItemIdFront = linkedWorkItemIdFront.substring(0, revIndex);
				}
				result.add(linkedWorkItemIdFront);
			}
		}
		return result;
	}

	/**
	 * Retrieves the custom fields contained in {@link ExternalToolIssueCustomField}s, that match the custom fields of
	 * a given {@link WorkItem}.
	 * <p>
	 * This contributes missing information like the name of the custom field, which is not included within a {@link
	 * WorkItem}.
	 *
	 * @param item         the {@link WorkItem} whose custom fields ought to be retrieved
	 * @param customFieldsByFieldIdByWorkItemType the {@link TwoDimHashMap} of {@link ExternalToolIssueCustomField}s that match the custom fields of a
	 *                         given
	 *                         work item
	 * @return the {@link List} of {@link ExternalToolIssueCustomField}s matching the custom fields of the given work item
	 */
	public static List<ExternalToolIssueCustomField> resolveWorkItemCustomFields(
			WorkItem item, TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFieldsByFieldIdByWorkItemType)
	{
		Custom[] workItemCustomFields = item.getCustomFields();
		Set<ExternalToolIssueCustomField> specItemCustomFields = new HashSet<>();
		Collection<ExternalToolIssueCustomField> customFieldsForWorkItemType =
				customFieldsByFieldIdByWorkItemType.getValuesByFirstKey(item.getType().getId());

		if (customFieldsForWorkItemType == null)
		{
			// the work item type has no custom fields
			return Collections.emptyList();
		}

		for (ExternalToolIssueCustomField customFieldForWorkItemType : customFieldsForWorkItemType)
		{
			// create a list of all possible custom fields for the work item type
			// in order for the indexer to detect changes of custom field names
			specItemCustomFields.add(customFieldForWorkItemType);
			// These definitions are shared map entries, so each one is reset to empty before work
			// item values are written into them. Without the reset, values from the previously
			// resolved work item would carry over.
			customFieldForWorkItemType.setValue("");
		}

		if (workItemCustomFields == null)
		{
			// the work item has no custom fields
			// we already added an empty list of all possible custom fields to the resulting list
			return new ArrayList<>(specItemCustomFields);
		}

		for (Custom workItemCustomField : workItemCustomFields)
		{
			Object workItemCustomFieldValue = workItemCustomField.getValue();
			ExternalToolIssueCustomField customField =
					customFieldsByFieldIdByWorkItemType.getValue(item.getType().getId(), workItemCustomField.getKey());
			if (customField == null)
			{
				LOGGER.error("The definition of custom field " + workItemCustomField.getKey() +
						" not found in the custom field schema for work items of type " +
						item.getType().getId() + " when trying to resolve custom fields of the work item " +
						item.getId());
				continue;
			}
			String mappedCustomFieldValue = getMappedCustomFieldValue(customField, workItemCustomFieldValue);
			// Values are written into the shared definition instances that were added to the
			// result set above, so unmatched fields stay empty.
			customField.setValue(mappedCustomFieldValue);
		}

		return new ArrayList<>(specItemCustomFields);
	}

	public static Optional<String> resolveDocumentNameFromModuleUri(WorkItem workItem)
	{
		String moduleUri = workItem.getModuleURI();
		if (moduleUri == null)
		{
			return Optional.empty();
		}

		// indexOf returns -1 when the URI has no '#', so startIdx becomes 0, and that is the value
		// the check below rejects.
		int startIdx = moduleUri.indexOf(DOCUMENT_NAME_SEPARATOR) + 1;
		int endIdx = moduleUri.length();

		if (moduleUri.contains(REVISION_SEPARATOR))
		{
			// document names can either come with revision...
			endIdx = moduleUri.lastIndexOf(REVISION_SEPARATOR);
		}

		// endIdx can fall before startIdx when the last '%' precedes the '#'. This check does not
		// catch that case, and substring then throws.
		if (startIdx == 0 || endIdx < 0 || endIdx > moduleUri.length())
		{
			LOGGER.error("Unable to parse module URI for work item {}: {}", workItem::getId, workItem::getModuleURI);
			return Optional.empty();
		}

		// For "x#Doc%42", startIdx is 2 and endIdx is 5, giving "Doc". Without a '%' the name runs
		// to the end of the URI.
		return Optional.of(moduleUri.substring(startIdx, endIdx));
	}

	public static String resolveModuleFolderFromModuleUri(WorkItem workItem)
	{
		// There is no null check here, unlike resolveDocumentNameFromModuleUri, so callers must
		// first confirm that a module URI exists.
		String moduleUri = workItem.getModuleURI();
		int endIndex = moduleUri.indexOf(DOCUMENT_NAME_SEPARATOR);
		// If the prefix is absent, indexOf gives -1 and the folder starts at index -1 plus the
		// prefix length, i.e. inside the URI, not at 0.
		int folderBeginIndex = moduleUri.indexOf(MODULE_FOLDER_PREFIX) + MODULE_FOLDER_PREFIX.length();
		// A module URI with no '#' gives an endIndex of -1 and makes substring throw. The call
		// site only runs after the document name parsed, which guarantees a '#'.
		return moduleUri.substring(folderBeginIndex, endIndex);
	}

	private static String getMappedCustomFieldValue(ExternalToolIssueCustomField customField,
			Object workItemCustomFieldValue)
	{
		String type = customField.getType();
		if (type == null || workItemCustomFieldValue == null)
		{
			// A null value leaves the field set to null, not to the empty string used for absent
			// fields.
			return null;
		}
		switch (type)
		{
			// for Enum fields, display the Enum option ID
			case "EnumOptionId":
				// The casts rely on the configured type string matching the runtime value class. A
				// mismatch throws ClassCastException.
				return ((EnumOptionId) workItemCustomFieldValue).getId();
			case "ArrayOfEnumOptionId":
				EnumOptionId[] values = (EnumOptionId[]) workItemCustomFieldValue;
				// For option IDs "a" and "b" this yields "a, b".
				return StringUtils.concat(Arrays.stream(values).map(EnumOptionId::getId).iterator(), ", ");
			case "dateTime":
				GregorianCalendar gregorianCalendarDate = (GregorianCalendar) workItemCustomFieldValue;
				// Both date variants are rendered as epoch milliseconds.
				return String.valueOf(gregorianCalendarDate.getTimeInMillis());
			case "date":
				Date date = (Date) workItemCustomFieldValue;
				return String.valueOf(date.getTime());
			case "Text":
				return ((Text) workItemCustomFieldValue).getContent();
			default:
				return String.valueOf(workItemCustomFieldValue);
		}
	}

}
