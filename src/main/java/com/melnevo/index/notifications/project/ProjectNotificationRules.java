package com.melnevo.index.notifications.project;

import java.io.Serializable;

/**
 * The notification rules of a project: which events of the project are reported to whom. Stored in the
 * {@link ProjectNotificationRuleIndex}.
 */
public class ProjectNotificationRules implements Serializable {

	/**
	 * The serial version is fixed, because a different value makes stored rules unreadable by
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;
}
