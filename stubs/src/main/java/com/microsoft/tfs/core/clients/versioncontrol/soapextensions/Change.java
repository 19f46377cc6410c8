// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The change of one item in a changeset. */
public interface Change {

	/** Returns what the change did. */
	ChangeType getChangeType();

	/** Returns the item (in the changeset's version). */
	Item getItem();
}
