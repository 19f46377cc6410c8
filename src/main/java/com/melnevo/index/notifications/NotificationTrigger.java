package com.melnevo.index.notifications;

import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;

/**
 * Runs after the analysis of a revision (live and catch-up) to send the notifications about it. The notifiers that
 * check rules and send mails (subclasses of {@link UserNotifierBase}) are not part of this program, so this trigger has
 * none to run.
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	/**
	 * Nothing runs, so analyzing a revision sends no notification mails.
	 */
	@Override
	public void execute() {
		// no notifier implementations in this program
	}
}
