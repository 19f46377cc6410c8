// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The items an item query returned. */
public interface ItemSet {

	/** Returns the items. */
	Item[] getItems();
}
