// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** How far below a path a request reaches. */
public enum RecursionType {

	/** Only the path itself. */
	NONE,

	/** The path and its direct children. */
	ONE_LEVEL,

	/** The path and everything below it. */
	FULL;
}
