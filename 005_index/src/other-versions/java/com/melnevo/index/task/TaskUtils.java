/*
 * Builds a readable change log when a task is edited and records it on the task. documentChanges
 * compares the previous and updated Task from a TaskDiff field by field, then appends lines for
 * added and removed findings, code snippets and tags. documentStatusChange does the same for
 * status and resolution alone. Both hand their lines to updateTask, which touches the task only
 * when at least one line exists. It then adds one comment, stamps the update time and user, and
 * sends a change notification.
 */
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
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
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

/** Utility methods for task management. */
public class TaskUtils {

	/** Analyzes the diff between two {@link Task}s and documents the changes. */
	public static void documentChanges(TaskDiff taskDiff, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The comparisons below run in a fixed order (assignee, status, resolution, subject,
		// description, findings, snippets, tags), and that order is the line order of the
		// resulting comment.
		Task previousTask = taskDiff.getPreviousTask();
		Task updatedTask = taskDiff.getUpdatedTask();

		List<String> changes = new ArrayList<>();
		checkChange(previousTask.getAssignee(), updatedTask.getAssignee(), "Assignee", changes);
		// Enums are turned into readable names first, so a null status becomes "" and is treated
		// as equal to another empty value by isEqual.
		checkChange(getReadableName(previousTask.getStatus()), getReadableName(updatedTask.getStatus()), "Status",
				changes);
		checkChange(getReadableName(previousTask.getResolution()), getReadableName(updatedTask.getResolution()),
				"Resolution", changes);

		checkChange(previousTask.getSubject(), updatedTask.getSubject(), "Subject", changes);
		// Passing false records only "Description changed" without the old and new text, which
		// could be long or span several lines.
		checkChange(previousTask.getDescription(), updatedTask.getDescription(), "Description", changes, false);

		// Finding lines contain HTML markup built by buildFindingsSummaryElement, unlike the
		// plain-text lines around them.
		changes.addAll(createFindingChanges(taskDiff, serviceInfo));

		changes.addAll(createCodeSnippetChanges(previousTask.getCodeSnippets(), updatedTask.getCodeSnippets()));
		changes.addAll(createTaskTagChanges(previousTask.getTags(), updatedTask.getTags()));

		// If nothing differed, the list is empty and the task is left untouched, with no comment
		// and no notification.
		updateTask(updatedTask, changes, serviceInfo);
	}

	private static String getReadableName(ETaskResolution resolution) {
		if (resolution == null) {
			return "";
		}
		return resolution.getReadableName();
	}

	private static String getReadableName(ETaskStatus status) {
		if (status == null) {
			return "";
		}
		return status.getReadableName();
	}

	/**
	 * Compares list of code snippets and creates a list of changes between them.
	 */
	@VisibleForTesting
	static List<String> createCodeSnippetChanges(Collection<CodeSnippet> existingCodeSnippets,
			Collection<CodeSnippet> newCodeSnippets) {
		// Snippets are compared as objects, but each is reported by its location string;
		// collecting into a set merges snippets with the same location into one line.
		Set<CodeSnippet> addedItems = CollectionUtils.subtract(newCodeSnippets, existingCodeSnippets);
		// Line order within the added or removed group follows set iteration and is not specified.
		List<String> changes = new ArrayList<>(createStringCollectionChanges(
				addedItems.stream().map(CodeSnippet::getLocation).map(TextRegionLocation::toLocationString)
						.collect(Collectors.toSet()),
				true, "code snippet"));

		Set<CodeSnippet> removedItems = CollectionUtils.subtract(existingCodeSnippets, newCodeSnippets);
		changes.addAll(createStringCollectionChanges(
				removedItems.stream().map(CodeSnippet::getLocation).map(TextRegionLocation::toLocationString)
						.collect(Collectors.toSet()),
				false, "code snippet"));

		return changes;
	}

	/**
	 * Compares list of tags and creates a list of changes between them.
	 */
	private static List<String> createTaskTagChanges(Collection<String> existingTaskTags,
			Collection<String> newTaskTags) {
		// The subtract result of new against existing gives the "Added" lines, and the reverse
		// subtraction gives the "Removed" lines.
		Set<String> addedItems = CollectionUtils.subtract(newTaskTags, existingTaskTags);
		List<String> changes = new ArrayList<>(createStringCollectionChanges(addedItems, true, "tag"));

		Set<String> removedItems = CollectionUtils.subtract(existingTaskTags, newTaskTags);
		changes.addAll(createStringCollectionChanges(removedItems, false, "tag"));

		return changes;
	}

	/**
	 * Produces one line per item, e.g. added=true, itemName "tag", item "ui" gives "Added tag:
	 * ui"; an empty set yields an empty list.
	 */
	private static List<String> createStringCollectionChanges(Set<String> items, boolean added, String itemName) {
		List<String> changes = new ArrayList<>();
		for (String item : items) {
			StringBuilder line = new StringBuilder();
			if (added) {
				line.append("Added ");
			} else {
				line.append("Removed ");
			}
			line.append(itemName).append(": ").append(item);
			changes.add(line.toString());
		}
		return changes;
	}

	/** @return list of changes associated with findings in the given task */
	private static List<String> createFindingChanges(TaskDiff taskDiff, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// Added findings come before removed ones in the result.
		List<String> changes = new ArrayList<>(createFindingChanges(taskDiff.getAddedTaskFindings(), true, serviceInfo));
		changes.addAll(createFindingChanges(taskDiff.getRemovedTaskFindings(), false, serviceInfo));
		return changes;
	}

	/**
	 * Only the map values are used; the keys play no part in the text.
	 */
	private static List<String> createFindingChanges(Map<String, TrackedFinding> findingsMap, boolean added,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The project id is read once and reused for every finding's link.
		String projectId = serviceInfo.getProjectId();
		List<String> changes = new ArrayList<>();
		for (TrackedFinding finding : findingsMap.values()) {
			StringBuilder line = new StringBuilder();
			if (added) {
				line.append("Added ");
			} else {
				line.append("Removed ");
			}
			line.append("Finding ").append(
					buildFindingsSummaryElement(finding, projectId, serviceInfo.getGlobalStorageSystem()));
			changes.add(line.toString());
		}
		return changes;
	}

	/**
	 * Documents the change of status and resolution of the given {@link Task}.
	 */
	public static void documentStatusChange(ETaskStatus newStatus, ETaskResolution newResolution, Task task,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Status and resolution are compared against the task's current values before anything is
		// changed; this method itself never sets the new status or resolution on the task.
		List<String> changes = new ArrayList<>();

		checkChange(getReadableName(task.getStatus()), getReadableName(newStatus), "Status", changes);
		checkChange(getReadableName(task.getResolution()), getReadableName(newResolution), "Resolution", changes);

		updateTask(task, changes, serviceInfo);
	}

	/** Updates task with the changes. */
	private static void updateTask(Task task, List<String> changes, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// One timestamp is taken so the comment time and the task's updated time are identical.
		if (changes.size() > 0) {
			long now = DateUtils.getNow().getTime();
			String currentUser = serviceInfo.getUser().getUsername();
			// All change lines are joined with newlines into a single comment, e.g. "Status
			// changed from 'Open' to 'Done'\nResolution changed from '' to 'Fixed'".
			task.addComment(currentUser, now, StringUtils.concat(changes, "\n"), true);
			task.setUpdated(now);
			task.setUpdatedBy(currentUser);

			// The notification is sent after the comment and update fields are set, so it sees the
			// already modified task.
			TaskNotificationUtils.sendChangeNotification(task, changes, serviceInfo);
		}
	}

	/**
	 * Creates an entry in the given change list if the given previousValue and
	 * value do not match.
	 */
	private static void checkChange(String previousValue, String value, String valueName, List<String> changes) {
		checkChange(previousValue, value, valueName, changes, true);
	}

	/**
	 * Creates an entry in the given change list if the given previousValue and
	 * value do not match.
	 */
	private static void checkChange(String previousValue, String value, String valueName, List<String> changes,
			boolean addValueChanges) {
		// Nulls become "" only after the equality test, so a null-to-"Open" change reads "changed
		// from '' to 'Open'".
		if (!isEqual(previousValue, value)) {
			if (previousValue == null) {
				previousValue = "";
			}
			if (value == null) {
				value = "";
			}
			if (addValueChanges) {
				changes.add(valueName + " changed from '" + previousValue + "' to '" + value + "'");
			} else {
				changes.add(valueName + " changed");
			}
		}
	}

	/**
	 * A null value and an empty string value are treated as equal.
	 */
	private static boolean isEqual(String previousValue, String value) {
		// Returns true when both are null or empty, so a null to "" transition produces no change
		// line; otherwise exact, case-sensitive equality decides.
		if (StringUtils.isEmpty(previousValue) && StringUtils.isEmpty(value)) {
			return true;
		}
		return Objects.equals(previousValue, value);
	}

	/**
	 * Filters the passed list of tasks by its {@link ETaskStatus} using the given
	 * set of accepted statuses.
	 * 
	 * @return the filtered tasks
	 */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statusSet) {
		return CollectionUtils.filter(tasks, task -> statusSet.contains(task.getStatus()));
	}

	/** @return a list of all distinct tags present in the list of tasks */
	public static List<String> getAllTags(List<Task> tasks) {
		// Null tags are dropped and duplicates across tasks removed, and sorting makes the result
		// independent of task order.
		return tasks.stream().flatMap(task -> task.getTags().stream()).filter(Objects::nonNull).distinct()
				.sorted(NumbersAwareStringComparator.INSTANCE).collect(Collectors.toList());
	}

	/**
	 * Builds findings summary HTML element.
	 */
	private static String buildFindingsSummaryElement(TrackedFinding finding, String projectName,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		String link = FindingsServiceUtils.buildFindingURL(finding, projectName, globalStorageSystem);
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		// Without a URL, the quoted message is written as plain text instead of a link; either way
		// the location follows in a code element, e.g. "msg" in <code>location</code>.
		if (link != null) {
			writer.addClosedTextElement(EHTMLElement.A, "\"" + finding.getMessage() + "\"", EHTMLAttribute.HREF, link);
		} else {
			writer.addText("\"" + finding.getMessage() + "\"");
		}
		writer.addText(" in ");
		writer.addClosedTextElement(EHTMLElement.CODE, finding.getLocationString());
		// The writer is closed before the StringWriter's contents are read.
		writer.close();
		return stringWriter.toString();
	}
}
