// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The kind of a version control item. */
public enum ItemType {

	/** A file. */
	FILE,

	/** A folder. */
	FOLDER;
}
