// Stand-in for the host engine's org.solmerio.engine.service.permissions.roles.EBasicRole (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions.roles;

/** The roles that can be given for an instance of a basic permission scope. */
public enum EBasicRole {

	/** Viewer. */
	VIEWER("Viewer");

	/** The readable name. */
	private final String readableName;

	EBasicRole(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}
}
