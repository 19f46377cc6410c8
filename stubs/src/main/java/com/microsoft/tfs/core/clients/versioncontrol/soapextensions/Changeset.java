// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

/** A changeset: a numbered, atomic set of changes. */
public interface Changeset {

	/** Returns the number of the changeset. */
	int getChangesetID();

	/** Returns when it was checked in. */
	Calendar getDate();

	/** Returns who checked it in. */
	String getOwner();

	/** Returns the check-in comment. */
	String getComment();

	/** Returns the changes (if they were queried). */
	Change[] getChanges();
}
