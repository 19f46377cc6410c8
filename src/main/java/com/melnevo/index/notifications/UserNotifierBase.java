package com.melnevo.index.notifications;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A notifier that sends mails to one user at a time. This also checks if the
 * user that should be notified may access the project
 */
public abstract class UserNotifierBase<T extends INotificationRules<?>> extends NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	protected UserNotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	public void checkRulesAndNotify() throws StorageException {
		// Subclasses may rely on initialize running before entries are read, on every call.
		initialize();
		sendMailsToQualifyingUsers();
	}

	/**
	 * Users who cannot access the primary public project are skipped with a debug log. Their rules
	 * are never processed, so a user with no access gets no mail even when a rule matches.
	 */
	private void sendMailsToQualifyingUsers() throws StorageException {
		PairList<String, T> allNotificationEntries = getAllNotificationEntries();
		for (int i = 0; i < allNotificationEntries.size(); i++) {
			String username = allNotificationEntries.getFirst(i);
			User user = userAliasLookup.resolveAliasToUser(username);
			PublicProjectId projectId = notificationContext.getPrimaryPublicId();
			if (!mayAccessProject(user, projectId)) {
				LOGGER.debug("Excluding user {} from notifications about project {} due to missing access rights", user,
						projectId);
				continue;
			}

			T rule = allNotificationEntries.getSecond(i);
			processRules(user, rule);
		}
	}

	/**
	 * Processes the rules for the given user. May send a mail if necessary.
	 *
	 * @param user
	 *            the user
	 */
	protected abstract void processRules(User user, T rules) throws StorageException;

	/**
	 * Returns all rules for the configured option defined for the context.
	 */
	protected abstract PairList<String, T> getAllNotificationEntries() throws StorageException;

	/**
	 * Initializes this notifier, may do nothing if everything has been
	 * initialized in the constructor.
	 */
	protected abstract void initialize() throws StorageException;

}
