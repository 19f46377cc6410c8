// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol;

import java.io.File;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** The client of the version control (TFVC) of a project collection. */
public interface VersionControlClient {

	/**
	 * Returns the changesets that changed the server path (below it, by the recursion) between the two versions
	 * (at most maxCount; all if it is {@link Integer#MAX_VALUE}), with their changes if includeChanges.
	 */
	Changeset[] queryHistory(String serverPath, VersionSpec version, int deletionId, RecursionType recursion,
			String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeChanges,
			boolean slotMode, boolean generateDownloadUrls, boolean sortAscending);

	/** Returns the changeset with its changes. */
	Changeset getChangeset(int changesetId);

	/** Returns the items at (and, by the recursion, below) the server path in the version. */
	ItemSet getItems(String serverPath, VersionSpec version, RecursionType recursion);

	/** Returns the item at the server path in the version. */
	Item getItem(String serverPath, VersionSpec version);

	/** Downloads the content of the item into a new temporary file of the name and returns it. */
	File downloadFileToTempLocation(Item item, String fileName);
}
