package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.ProjectWebService_types.User;
import com.polarion.ws.TrackerWebService_types.Category;
import com.polarion.ws.TrackerWebService_types.LinkedWorkItem;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.polarion.ws.types.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds functions to resolve fields from the Polarion WorkItem to the Melnevo requirements object.
 */
public class PolarionWorkItemFieldResolvingUtils {

	/** Token in a work item URI that precedes the work item ID. */
	private static final String WORK_ITEM_ID_SEPARATOR = "${WorkItem}";

	/** Returns the IDs of all assignees of the work item. */
	public static List<String> resolveWorkItemAssignees(WorkItem item) {
		User[] assignees = item.getAssignee();
		List<String> usernames = new ArrayList<>();
		// Null or empty assignees give an empty, mutable list, never null.
		if (assignees != null && assignees.length > 0) {
			usernames.addAll(
					Arrays.stream(assignees)
							.map(User::getId)
							.collect(Collectors.toList()));
		}
		return usernames;
	}

	/** Returns all categories of this item. In Polarion we use these as components. */
	public static List<String> resolveWorkItemComponents(WorkItem item) {
		Category[] categories = item.getCategories();
		List<String> components = new ArrayList<>();
		// Null categories give an empty list; category names, not IDs, are returned.
		if (categories != null) {
			components.addAll(
					Arrays.stream(categories)
							.map(Category::getName)
							.collect(Collectors.toList()));
		}
		return components;
	}

	/** Extracts the description text from the polarion item and returns it as a String. */
	public static String resolveWorkItemDescription(WorkItem item) {
		Text description = item.getDescription();
		// With no description the result is the empty string rather than null; a present
		// description may still return null content.
		String melnevoDescription = "";
		if (description != null) {
			melnevoDescription = description.getContent();
		}
		return melnevoDescription;
	}

	/** Tries to map a {@link LinkedWorkItem} with a {@code parent} role to its parent ID. */
	public static Optional<String> resolveWorkItemParentId(WorkItem item) {
		Optional<String> parentId = Optional.empty();
		LinkedWorkItem[] linkedWorkItems = item.getLinkedWorkItems();
		if (linkedWorkItems == null) {
			return parentId;
		}
		List<LinkedWorkItem> parents = Arrays.stream(linkedWorkItems)
				.filter(workItem -> workItem.getRole().getId().equals("parent"))
				.collect(Collectors.toList());
		if (!parents.isEmpty()) {
			// Only the first parent link counts when several exist.
			String parentUri = parents.get(0).getWorkItemURI();
			// parent ID is the part of the URI after the path separator token
			parentId = Optional.of(StringUtils.getLastPart(parentUri, WORK_ITEM_ID_SEPARATOR).trim());
		}
		return parentId;
	}

}
