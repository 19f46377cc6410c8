package com.melnevo.index.task;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.CodeSnippet;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities to document changes in tasks and filter tasks */
public class TaskUtils {

	/**
	 * Compares a saved task with an updated task and adds comments to the task to document the differences between the
	 * two. This includes changes regarding status, assignee, subject, description and findings. Also, notifications are
	 * sent out to the assignee and task author.
	 *
	 * @param taskDiff
	 *            information about all the changes that were made to a task
	 * @param serviceInfo
	 *            melnevo service info
	 */
	public static void documentChanges(TaskDiff taskDiff, IMelnevoServiceInfo serviceInfo) throws StorageException {
		Task previousTask = taskDiff.getPreviousTask();
		Task updatedTask = taskDiff.getUpdatedTask();
		// The order of the checks below sets the order of the lines in the comment and the mail.
		// An empty list at the end means no comment is added and no mail is sent.
		List<String> changes = new ArrayList<>();

		// Change of assignee
		checkChange(previousTask.getAssignee(), updatedTask.getAssignee(), "Assignee", changes);

		// Change of status or resolution
		checkChange(getReadableName(previousTask.getStatus()), getReadableName(updatedTask.getStatus()), "Status",
				changes);
		checkChange(getReadableName(previousTask.getResolution()), getReadableName(updatedTask.getResolution()),
				"Resolution", changes);

		// Subject and Description
		checkChange(previousTask.getSubject(), updatedTask.getSubject(), "Subject", changes);
		// Only the fact that the description changed is recorded, because it may be long. Its old
		// and new text are left out.
		checkChange(previousTask.getDescription(), updatedTask.getDescription(), "Description", changes, false);

		// Findings mapping to the current task
		changes.addAll(createFindingChanges(taskDiff, serviceInfo));

		// Code snippet mapping to the current task
		changes.addAll(createCodeSnippetChanges(previousTask.getCodeSnippets(), updatedTask.getCodeSnippets()));

		// Tag mapping to the current task
		changes.addAll(createTaskTagChanges(previousTask.getTags(), updatedTask.getTags()));

		// The comment is added and the notification sent only after every change has been
		// collected, so each save gives one comment and at most one mail.
		updateTask(updatedTask, changes, serviceInfo);
	}

	/**
	 * Returns the readable name of the task resolution or the empty string, if the resolution is {@code null}
	 */
	private static String getReadableName(ETaskResolution resolution) {
		if (resolution == null) {
			// A null value maps to "" so that isEqual treats a missing status or resolution as
			// unchanged against an empty one.
			return "";
		}
		return resolution.getReadableName();
	}

	/**
	 * Returns the readable name of the task status or the empty string, if the status is {@code null}
	 */
	private static String getReadableName(ETaskStatus status) {
		if (status == null) {
			return "";
		}
		return status.getReadableName();
	}

	/**
	 * Creates change entries for added or removed code snippets.
	 */
	@VisibleForTesting
	/* package */ static List<String> createCodeSnippetChanges(Collection<CodeSnippet> existingCodeSnippets,
															   Collection<CodeSnippet> newCodeSnippets) {
		// Added
		Set<CodeSnippet> addedItems = CollectionUtils.subtract(newCodeSnippets, existingCodeSnippets);
		// Snippets are compared as whole objects, but they are reported by location string. Two
		// different snippets at the same location collapse into one entry because the strings are
		// gathered in a set.
		List<String> changes = new ArrayList<>(createStringCollectionChanges(addedItems.stream()
						.map(CodeSnippet::getLocation).map(TextRegionLocation::toLocationString).collect(Collectors.toSet()), true,
				"code snippet"));

		// Removed
		Set<CodeSnippet> removedItems = CollectionUtils.subtract(existingCodeSnippets, newCodeSnippets);
		changes.addAll(createStringCollectionChanges(removedItems.stream()
						.map(CodeSnippet::getLocation).map(TextRegionLocation::toLocationString).collect(Collectors.toSet()), false,
				"code snippet"));
		return changes;
	}

	/** Creates change entries for added or removed tasks tags. */
	private static List<String> createTaskTagChanges(Collection<String> existingTaskTags,
													 Collection<String> newTaskTags) {
		// Added
		Set<String> addedItems = CollectionUtils.subtract(newTaskTags, existingTaskTags);
		List<String> changes = new ArrayList<>(createStringCollectionChanges(addedItems, true, "tag"));

		// Removed
		Set<String> removedItems = CollectionUtils.subtract(existingTaskTags, newTaskTags);
		changes.addAll(createStringCollectionChanges(removedItems, false, "tag"));
		return changes;
	}

	/** Creates change entries for added or removed items, described by the given item name */
	private static List<String> createStringCollectionChanges(Set<String> items, boolean added, String itemName) {
		List<String> changes = new ArrayList<>();
		for (String item : items) {
			StringBuilder line = new StringBuilder();
			if (added) {
				line.append("Added ");
			} else {
				line.append("Removed ");
			}
			// The item is HTML-encoded here because the mail later writes these lines raw.
			line.append(itemName).append(": ").append(toHtmlText(item));
			changes.add(line.toString());
		}
		return changes;
	}

	/** Creates change entries for added or removed findings */
	private static List<String> createFindingChanges(TaskDiff taskDiff,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		List<String> changes = new ArrayList<>(
				createFindingChanges(taskDiff.getAddedTaskFindings(), true, serviceInfo));
		changes.addAll(createFindingChanges(taskDiff.getRemovedTaskFindings(), false,
				serviceInfo));

		return changes;
	}

	/** Creates change entries for added or removed findings */
	private static List<String> createFindingChanges(Map<String, TrackedFinding> findingsMap, boolean added,
													 IMelnevoServiceInfo serviceInfo) throws StorageException {
		PublicProjectId project = serviceInfo.getPrimaryPublicId();
		List<String> changes = new ArrayList<>();
		// This loop handles both added and removed findings; only the prefix word depends on the
		// flag.
		for (TrackedFinding addedFinding : findingsMap.values()) {
			StringBuilder line = new StringBuilder();
			if (added) {
				line.append("Added ");
			} else {
				line.append("Removed ");
			}
			line.append("Finding ")
					.append(buildFindingsSummaryElement(addedFinding, project, serviceInfo.getGlobalStorageSystem()));
			changes.add(line.toString());
		}
		return changes;
	}

	/**
	 * Documents that the status of a task has changed
	 *
	 * @param newStatus
	 *            new status
	 * @param newResolution
	 *            new resolution
	 * @param task
	 *            the task to update
	 * @param serviceInfo
	 *            melnevo service info
	 */
	public static void documentStatusChange(ETaskStatus newStatus, ETaskResolution newResolution, Task task,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		List<String> changes = new ArrayList<>();
		checkChange(getReadableName(task.getStatus()), getReadableName(newStatus), "Status", changes);
		checkChange(getReadableName(task.getResolution()), getReadableName(newResolution), "Resolution", changes);

		updateTask(task, changes, serviceInfo);
	}

	/**
	 * Documents the changes in a task by adding a comment. Also, updates the last updater and modification date of
	 * the task.
	 *
	 * @param task
	 *            the task to document comments to
	 * @param changes
	 *            the changes that should be documented
	 * @param serviceInfo
	 *            melnevo service info
	 */
	private static void updateTask(Task task, List<String> changes, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// Nothing is touched when there are no changes, so the update time, the updater and the
		// mail all stay as they were.
		if (changes.size() > 0) {
			long now = DateUtils.getNow().getTime();
			String currentUser = serviceInfo.getUser().getUsername();
			// The changes are joined with newlines into a single comment. The same list is passed
			// on to the mail as separate list items.
			task.addComment(currentUser, now, StringUtils.concat(changes, "\n"), true);
			task.setUpdated(now);
			task.setUpdatedBy(currentUser);

			// Send mail to the assignee and creator after every change
			TaskNotificationUtils.sendChangeNotification(task, changes, serviceInfo);
		}
	}

	/**
	 * Checks for changes between items
	 *
	 * @param previousValue
	 *            pre-change item
	 * @param value
	 *            post-change item
	 * @param valueName
	 *            name of the item
	 * @param changes
	 *            the list of entries documenting the changes
	 */
	private static void checkChange(String previousValue, String value, String valueName, List<String> changes) {
		checkChange(previousValue, value, valueName, changes, true);
	}

	/**
	 * Checks for changes between items
	 *
	 * @param previousValue
	 *            pre-change item
	 * @param value
	 *            post-change item
	 * @param valueName
	 *            name of the item
	 * @param changes
	 *            the list of entries documenting the changes
	 * @param addValueChanges
	 *            when true, the {@code previousValue} and {@code value} are included in the change entry
	 */
	private static void checkChange(String previousValue, String value, String valueName, List<String> changes,
			boolean addValueChanges) {
		// A change between null and "" is not reported. Once a change is found, null is shown as
		// '' in the message.
		if (!isEqual(previousValue, value)) {
			if (previousValue == null) {
				previousValue = "";
			}
			if (value == null) {
				value = "";
			}
			if (addValueChanges) {
				// Example: "Status changed from 'Open' to 'Resolved'". Both values are encoded
				// because the line is later written as raw HTML.
				changes.add(valueName + " changed from '" + toHtmlText(previousValue) + "' to '" + toHtmlText(value)
						+ "'");
			} else {
				changes.add(valueName + " changed");
			}
		}
	}

	/** Returns the given plain text encoded for inclusion in HTML. */
	private static String toHtmlText(String text) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		writer.addText(text);
		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Determines whether the two objects are equal. In addition to {@code Object.equals} this will also return true if
	 * one parameter is null and the other empty string
	 */
	private static boolean isEqual(String previousValue, String value) {
		// Both sides being null or empty counts as equal, which covers the case where one is null
		// and the other is "".
		if (StringUtils.isEmpty(previousValue) && StringUtils.isEmpty(value)) {
			return true;
		}
		return Objects.equals(previousValue, value);
	}

	/**
	 * Filters a list of tasks according to a given status set.
	 *
	 * @param tasks
	 *            list of all tasks
	 * @param statusSet
	 *            the accepted status
	 * @return the list of filtered tasks
	 */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statusSet) {
		// A task with a null status passes only if the set itself accepts null.
		return CollectionUtils.filter(tasks, task -> statusSet.contains(task.getStatus()));
	}

	/**
	 * Returns all distinct tags that are used in the given tasks, sorted with a numbers-aware string order
	 *
	 * @param tasks
	 *            list of all tasks
	 * @return the sorted list of all tags
	 */
	public static List<String> getAllTags(List<Task> tasks) {
		// Null tags are dropped before sorting, so the comparator never receives null. The
		// numbers-aware order sorts "tag2" before "tag10".
		return tasks.stream().flatMap(task -> task.getTags().stream()).filter(Objects::nonNull).distinct()
				.sorted(NumbersAwareStringComparator.INSTANCE).collect(Collectors.toList());
	}

	/**
	 * Returns a summary of a finding for the documenting comments. This is the quoted finding message, linked to the
	 * finding page if its URL can be built, followed by the location enclosed in {@code code} tags. The method does
	 * not provide any HTML page wrapper tags, to allow creation of a list displaying summaries of multiple findings.
	 */
	private static String buildFindingsSummaryElement(TrackedFinding finding, PublicProjectId project,
			SchemaAwareStorageSystem instanceStorage) throws StorageException {

		String findingURL = FindingsServiceUtils.buildFindingURL(finding, project, instanceStorage);
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		if (findingURL != null) {
			// The message is put between quotes here, and the writer is relied on to encode it,
			// unlike the raw change lines.
			writer.addClosedTextElement(EHTMLElement.A, "\"" + finding.getMessage() + "\"", EHTMLAttribute.HREF,
					findingURL);
		} else {
			writer.addText("\"" + finding.getMessage() + "\"");
		}
		writer.addText(" in ");
		writer.addClosedTextElement(EHTMLElement.CODE, finding.getLocationString());
		writer.close();
		return stringWriter.toString();
	}
}
