package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Options for being notified about new task events.
 */
@ExportToTypeScript
public class TaskNotificationOption implements IOption {

	/**
	 * The serialized form depends on this value, so it must change when the fields change
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The option name is the key under which this option is stored, so changing it would detach
	 * existing saved settings.
	 */
	public static final String OPTION_NAME = "tasks.mail.notifications";
	public static final String OPTION_DESCRIPTION = "Task Notification Settings";

	/** Send an email if a task was created with me as assignee */
	@JsonProperty("notifyOnTaskCreation")
	@OptionFieldDescription(description = "Send me an email, if a task was created with me as assignee.")
	public boolean notifyOnTaskCreation = false;

	/**
	 * Send an email if a task was changed. Only notifies me, if I am either
	 * assignee or author
	 */
	@JsonProperty("notifyOnTaskChange")
	@OptionFieldDescription(description = "Send me an email, if a task has changed and I am either assignee or author.")
	public boolean notifyOnTaskChange = false;

	/**
	 * Send an email if a comment was added to a task. Only notifies me, if I am
	 * either assignee or author
	 */
	@JsonProperty("notifyOnCommentAdd")
	@OptionFieldDescription(description = "Send me an email, if a comment was added to a task, where I am either assignee or author.")
	public boolean notifyOnCommentAdd = false;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration instanceConfig) {
		// nothing to check
		return null;
	}

	/** Enumerates the various events for which notifications can be sent out */
	public enum ETaskNotificationEvent {
		/** New task created */
		TASK_CREATE("created", "Created by "),
		/** Existing task changed */
		TASK_CHANGE("updated", "Updated by "),
		/**
		 * Comment was added to existing task
		 */
		COMMENT_ADD("commented on", "Comment from ");

		/**
		 * Text snippet used for building the email subject. Should normally end
		 * with 'ed', like created, updated and so on.
		 */
		@JsonProperty("subjectTextSnippet")
		private final String subjectTextSnippet;

		/**
		 * Text snippet used for building the email body. Should normally end
		 * with a space and continue with the name of the user
		 */
		@JsonProperty("bodyTextSnippet")
		private final String bodyTextSnippet;

		/** Private constructor */
		private ETaskNotificationEvent(String subjectTextSnippet, String bodyTextSnippet) {
			// The subject snippet is inserted after the acting user's name, e.g. "Jane Doe updated
			// task 7".
			this.subjectTextSnippet = subjectTextSnippet;
			// The body snippet is followed directly by the user's full name with no separator, so
			// it must carry its own trailing space.
			this.bodyTextSnippet = bodyTextSnippet;
		}

		/**
		 * Text snippet used for building the email subject. Should normally end
		 * with 'ed', like created, updated and so on.
		 */
		public String getSubjectTextSnippet() {
			return subjectTextSnippet;
		}

		/**
		 * Text snippet used for building the email body. Should normally end
		 * with a space and continue with the name of the user
		 */
		public String getBodyTextSnippet() {
			return bodyTextSnippet;
		}

	}

	/** Returns all task notification events, for which notifications are enabled */
	public EnumSet<ETaskNotificationEvent> getTaskNotificationEvents() {
		// Starts empty so that a user with all three flags false gets an empty set rather than
		// null, and callers can test membership directly.
		EnumSet<ETaskNotificationEvent> result = EnumSet.noneOf(ETaskNotificationEvent.class);
		// Each flag maps to exactly one event. A new event needs both a new flag and a branch
		// here, or it can never be enabled.
		if (notifyOnTaskCreation) {
			result.add(ETaskNotificationEvent.TASK_CREATE);
		}
		if (notifyOnTaskChange) {
			result.add(ETaskNotificationEvent.TASK_CHANGE);
		}
		if (notifyOnCommentAdd) {
			result.add(ETaskNotificationEvent.COMMENT_ADD);
		}
		return result;
	}
}
