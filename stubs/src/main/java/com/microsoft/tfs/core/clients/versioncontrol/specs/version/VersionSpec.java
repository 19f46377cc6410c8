// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** Names a version of the version control. */
public abstract class VersionSpec {
	// subclasses name the version
}
