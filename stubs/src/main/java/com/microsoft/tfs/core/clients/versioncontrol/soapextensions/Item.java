// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A file or folder in a version. */
public interface Item {

	/** Returns the server path, e.g. {@code $/Project/main/src/A.java}. */
	String getServerItem();

	/** Returns whether it is a file or a folder. */
	ItemType getItemType();
}
