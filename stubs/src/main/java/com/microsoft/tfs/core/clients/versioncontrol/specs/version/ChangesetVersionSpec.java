// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The version of a changeset. */
public final class ChangesetVersionSpec extends VersionSpec {

	/** The number of the changeset. */
	private final int changeset;

	/** Constructor. */
	public ChangesetVersionSpec(int changeset) {
		this.changeset = changeset;
	}

	/** Returns the number of the changeset. */
	public int getChangeset() {
		return changeset;
	}
}
