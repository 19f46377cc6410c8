package com.melnevo.index.notifications;

/** Signals a notification rule that cannot be checked (e.g. it names an unknown metric). */
public class InvalidNotificationRuleException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		// The rule's name is read into the message, so the rule must not be null.
		super("Invalid notification rule '" + rule.getRuleName() + "': " + message);
	}
}
