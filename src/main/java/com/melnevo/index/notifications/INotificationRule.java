package com.melnevo.index.notifications;

import org.solmerio.engine.persistence.store.StorageException;

/** A rule that decides whether a user is notified about the analyzed revision. */
public interface INotificationRule {

	/** Returns the name of the rule. */
	String getRuleName();

	/** Checks the rule for the revision of the context and returns whether (and how) its threshold is violated. */
	NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException;
}
