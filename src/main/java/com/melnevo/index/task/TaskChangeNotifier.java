package com.melnevo.index.task;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.task.TaskNotificationOption.ETaskNotificationEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends the notification mails about a task to its participants (assignee and author) whose task notification option
 * asks for mails on the event (creations only go to the assignee). The user who caused the event gets none. Nothing is
 * sent without a configured mail server.
 */
public class TaskChangeNotifier {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The task. */
	private final Task task;

	/** The service call that changed the task. */
	private final IMelnevoServiceInfo serviceInfo;

	/** Constructor. */
	public TaskChangeNotifier(Task task, IMelnevoServiceInfo serviceInfo) {
		this.task = task;
		this.serviceInfo = serviceInfo;
	}

	/** Sends the mail with the subject and HTML body to the participants that want mails on the event. */
	public void sendNotificationsToParticipants(String subject, String htmlBody, ETaskNotificationEvent event)
			throws StorageException {
		SmtpServerOptions mailOptions = MailUtils.getMailOptions(serviceInfo.getGlobalStorageSystem());
		// Without mail options or a host, nothing is looked up or sent.
		if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
			return;
		}
		// The linked set keeps the assignee first and drops the author if it is the same user, so
		// nobody gets two mails.
		Set<String> participants = new LinkedHashSet<>();
		participants.add(task.getAssignee());
		if (event != ETaskNotificationEvent.TASK_CREATE) {
			participants.add(task.getAuthor());
		}
		// An unassigned task or one without author adds null, which is dropped here before any
		// lookup.
		participants.remove(null);
		// The user whose call caused the event never gets a mail about it.
		participants.remove(serviceInfo.getUser().getUsername());

		ServerOptionIndex optionIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		UserIndex userIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
		List<String> recipients = new ArrayList<>();
		for (String username : participants) {
			TaskNotificationOption option = ServerOptionRegistry.getInstance().getUserOption(
					TaskNotificationOption.OPTION_NAME, username, TaskNotificationOption.class, optionIndex);
			User user = userIndex.getValue(username);
			// A participant needs the option, the event selected in it, an account and a non-empty
			// address. Lacking any of these, the participant is skipped without a log.
			if (option != null && option.getTaskNotificationEvents().contains(event) && user != null
					&& !StringUtils.isEmpty(user.getEmailAddress())) {
				recipients.add(user.getEmailAddress());
			}
		}
		try {
			// Send failures are logged, not thrown, so the caller does not see them.
			new MailUtils(mailOptions).sendHtmlMail(recipients, subject, htmlBody);
		} catch (IOException e) {
			LOGGER.error("Could not send the task notification mails for task " + task.getId(), e);
		}
	}
}
