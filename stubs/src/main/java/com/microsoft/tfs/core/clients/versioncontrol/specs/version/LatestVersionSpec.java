// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The latest version. */
public final class LatestVersionSpec extends VersionSpec {

	/** The instance. */
	public static final LatestVersionSpec INSTANCE = new LatestVersionSpec();

	private LatestVersionSpec() {
		// single instance
	}
}
