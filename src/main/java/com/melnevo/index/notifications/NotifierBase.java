package com.melnevo.index.notifications;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** Base class of the notifiers that check their rules for an analyzed revision and send mails. */
public abstract class NotifierBase {

	/** The context of the revision. */
	protected final NotificationContext notificationContext;

	/** Resolves user names and aliases to users. */
	protected final UserAliasLookup userAliasLookup;

	/** Constructor. */
	protected NotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		this.notificationContext = notificationContext;
		this.userAliasLookup = userAliasLookup;
	}

	/** Checks the rules and sends the mails. */
	public abstract void checkRulesAndNotify() throws StorageException;

	/** Returns whether the user may read the project (only such users are notified about it). */
	protected boolean mayAccessProject(User user, PublicProjectId projectId) {
		// A null user yields false instead of an exception. Otherwise the project's read
		// permission alone decides whether the user is notified.
		return user != null && new ServicePermissions(user).mayReadProject(projectId);
	}
}
