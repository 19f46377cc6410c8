package com.melnevo.index.task;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.task.TaskNotificationOption.ETaskNotificationEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Utilities for sending out notifications about changes in task infrastructure */
public class TaskNotificationUtils {

	/** Send out mail notifications about creation of a task */
	public static void sendCreationNotification(Task task, IMelnevoServiceInfo serviceInfo) throws StorageException {
		ETaskNotificationEvent eTaskEvent = ETaskNotificationEvent.TASK_CREATE;
		String userFullName = serviceInfo.getUser().getFullName();
		String subject = buildTaskSubject(eTaskEvent.getSubjectTextSnippet(), task, serviceInfo);
		// The body snippet already ends with a space, e.g. "Created by " plus the name gives
		// "Created by Jane Doe".
		String body = buildTaskSummaryMail(eTaskEvent.getBodyTextSnippet() + userFullName, task);
		sendNotificationsToParticipants(task, subject, body, eTaskEvent, serviceInfo);
	}

	/**
	 * Send out mail notifications about a change in a task. This can be because
	 * the status changed or the contact person or a property
	 */
	public static void sendChangeNotification(Task task, List<String> changes,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		ETaskNotificationEvent eTaskEvent = ETaskNotificationEvent.TASK_CHANGE;
		String userFullName = serviceInfo.getUser().getFullName();
		String subject = buildTaskSubject(eTaskEvent.getSubjectTextSnippet(), task, serviceInfo);
		// The change entries are written into the mail as raw HTML, so they must already be
		// escaped by the caller.
		String body = buildTaskUpdateMail(eTaskEvent.getBodyTextSnippet() + userFullName, changes);
		sendNotificationsToParticipants(task, subject, body, eTaskEvent, serviceInfo);
	}

	/** Send out mail notifications about adding a comment */
	public static void sendCommentNotification(Task task, String comment,
			IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		ETaskNotificationEvent eTaskEvent = ETaskNotificationEvent.COMMENT_ADD;
		String userFullName = serviceInfo.getUser().getFullName();
		String subject = buildTaskSubject(eTaskEvent.getSubjectTextSnippet(), task, serviceInfo);
		String body = buildTaskCommentMail(eTaskEvent.getBodyTextSnippet() + userFullName, comment);
		sendNotificationsToParticipants(task, subject, body, eTaskEvent, serviceInfo);

	}

	/**
	 * Sends notifications related to a task, wrapping the body with the task header and footer.
	 */
	private static void sendNotificationsToParticipants(Task task, String subject, String body,
			ETaskNotificationEvent eTaskEvent, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		String taskHeader = buildTaskHeader(task);
		// The footer may be an empty string when no base URL is configured, and the mail is still
		// sent without a link.
		String taskFooter = buildTaskFooter(task, serviceInfo.getPrimaryPublicId(), serviceInfo.getGlobalStorageSystem());
		TaskChangeNotifier taskNotifier = new TaskChangeNotifier(task, serviceInfo);
		// The header, body and footer are joined with no separator, so each part must be a
		// self-contained HTML fragment.
		taskNotifier.sendNotificationsToParticipants(subject, taskHeader + body + taskFooter, eTaskEvent);
	}

	/** Returns the mail header part for a task */
	private static String buildTaskHeader(Task task) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		StringBuilder taskTitle = new StringBuilder();
		taskTitle.append("Task ");
		taskTitle.append(task.getId());
		taskTitle.append(": ");
		taskTitle.append(task.getSubject());
		writer.addClosedTextElement(EHTMLElement.H2, taskTitle.toString());
		writer.close();
		return stringWriter.toString();
	}

	/** Returns the mail footer for a task. This contains a direct link to Melnevo. */
	private static String buildTaskFooter(Task task, PublicProjectId project,
			SchemaAwareStorageSystem instanceStorage)
			throws StorageException {
		StringWriter stringWriter = new StringWriter();
		String taskURL = buildTaskURL(task, project, instanceStorage);
		// When there is no URL, the writer is never created, so the returned string is empty.
		if (taskURL != null) {
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
			writer.addText("Follow this ");
			writer.addClosedTextElement(EHTMLElement.A, "link", EHTMLAttribute.HREF, taskURL);
			writer.addText(" to see the task details.");
			writer.close();
		}
		return stringWriter.toString();
	}

	/** Build the URL for a task */
	private static String buildTaskURL(Task task, PublicProjectId project,
			SchemaAwareStorageSystem instanceStorage) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(instanceStorage);
		if (baseUrl != null) {
			return baseUrl + "qualitycontrol.html#tasks/" + project + "/" + "?id=" + task.getId();
		}

		// A null return tells the footer to leave out the link entirely instead of producing a
		// broken one.
		return null;
	}

	/**
	 * Returns mail body summarizing a task. This includes the status, resolution, tags, description and findings of
	 * the task.
	 */
	private static String buildTaskSummaryMail(String header, Task task) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendHeader(writer, header);
		appendTaskSummary(writer, task);
		writer.close();
		return stringWriter.toString();
	}

	/** Adds the task summary as a list to the email body */
	private static void appendTaskSummary(HTMLWriter writer, Task task) {
		writer.openElement(EHTMLElement.UL);

		appendTaskStatus(writer, task);
		appendTaskResolution(writer, task);

		appendTaskTags(writer, task);

		appendTaskDescription(writer, task);

		appendTaskFindings(writer, task);

		writer.closeElement(EHTMLElement.UL);
	}

	/** Adds the task status to the email */
	private static void appendTaskStatus(HTMLWriter writer, Task task) {
		if (task.getStatus() != null) {
			String statusText = "Status: " + task.getStatus().getReadableName();
			writer.addClosedTextElement(EHTMLElement.LI, statusText);
		}
	}

	/** Adds the task resolution to the email */
	private static void appendTaskResolution(HTMLWriter writer, Task task) {
		if (task.getResolution() != null) {
			String resolutionText = "Resolution: " + task.getResolution().getReadableName();
			writer.addClosedTextElement(EHTMLElement.LI, resolutionText);
		}
	}

	/** Adds the task tags to the email */
	private static void appendTaskTags(HTMLWriter writer, Task task) {
		// An empty tag list leaves out the whole list item, so no bare "Tags:" label appears. Each
		// tag, including the last, is followed by "; ".
		if (task.getTags().size() > 0) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Tags: ");
			for (String tag : task.getTags()) {
				writer.addText(tag + "; ");
			}
			writer.closeElement(EHTMLElement.LI);
		}
	}

	/** Adds the task description to the email */
	private static void appendTaskDescription(HTMLWriter writer, Task task) {
		if (task.getDescription() != null) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Description: ");
			writer.openElement(EHTMLElement.BR);
			writer.closeElement(EHTMLElement.BR);
			writer.addClosedTextElement(EHTMLElement.PRE, task.getDescription());

			writer.closeElement(EHTMLElement.LI);
		}
	}

	/** Adds the task findings to the email */
	private static void appendTaskFindings(HTMLWriter writer, Task task) {
		List<String> findings = task.getFindingIds();
		// This assumes getFindingIds never returns null, since size() is called without a null
		// check.
		if (findings.size() > 0) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Findings: ");
			writer.openElement(EHTMLElement.BR);
			writer.closeElement(EHTMLElement.BR);
			writer.openElement(EHTMLElement.UL);
			for (String finding : findings) {
				writer.addClosedTextElement(EHTMLElement.LI, finding);
			}
			writer.closeElement(EHTMLElement.UL);
			writer.closeElement(EHTMLElement.LI);
		}
	}

	/** Returns the mail body if a comment was added to a task */
	private static String buildTaskCommentMail(String header, String comment) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendHeader(writer, header);
		// PRE keeps the comment's line breaks and spacing in the mail.
		writer.addClosedTextElement(EHTMLElement.PRE, comment);
		writer.close();
		return stringWriter.toString();
	}

	/** Returns the mail body if a task was changed */
	private static String buildTaskUpdateMail(String header, List<String> content) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendHeader(writer, header);
		appendList(writer, content);
		writer.close();
		return stringWriter.toString();
	}

	/** Adds a header with a given text to the email */
	private static void appendHeader(HTMLWriter writer, String header) {
		writer.openElement(EHTMLElement.P);
		writer.addClosedTextElement(EHTMLElement.B, header);
		writer.closeElement(EHTMLElement.P);
	}

	/** Adds a list with a given content to the email */
	private static void appendList(HTMLWriter writer, List<String> content) {
		writer.openElement(EHTMLElement.UL);
		for (String line : content) {
			writer.openElement(EHTMLElement.LI);
			// Raw output is used because the entries from TaskUtils are already HTML-encoded and
			// can contain finding links; escaping them again would show the tags as text.
			writer.addRawString(line);
			writer.closeElement(EHTMLElement.LI);
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Returns the task subject.
	 *
	 * @param text
	 *            the text that should be inserted
	 * @param task
	 *            the task
	 * @param serviceInfo
	 *            melnevo service info
	 */
	private static String buildTaskSubject(String text, Task task,
			IMelnevoServiceInfo serviceInfo) {
		StringBuilder subject = new StringBuilder();
		// Example: "Jane Doe updated task 7: 'Fix build'." The snippet decides which verb is used.
		subject.append(serviceInfo.getUser().getFullName()).append(" ").append(text).append(" task ").append(task.getId())
				.append(": '").append(task.getSubject()).append("'.");
		return subject.toString();
	}
}
