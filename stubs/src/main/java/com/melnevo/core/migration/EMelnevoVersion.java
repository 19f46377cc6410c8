// Stand-in for the host engine's com.melnevo.core.migration.EMelnevoVersion (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

/** Released versions of the server. */
public enum EMelnevoVersion {

	/** The version of this build. */
	VERSION_1_0("1.0");

	/** The version of this build. */
	public static final EMelnevoVersion CURRENT_VERSION = VERSION_1_0;

	/** The version number in dotted form. */
	private final String versionNumber;

	EMelnevoVersion(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	@Override
	public String toString() {
		return versionNumber;
	}
}
