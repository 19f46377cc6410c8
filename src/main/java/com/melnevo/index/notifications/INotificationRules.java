package com.melnevo.index.notifications;

import java.util.List;

/** The notification rules of a user. */
public interface INotificationRules<R extends INotificationRule> {

	/** Returns the rules. */
	List<R> getRules();
}
