// Stand-in for the host engine's org.solmerio.engine.service.shared.data.EFindingBlacklistType (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

/** Stand-in for the engine's EFindingBlacklistType. */
public enum EFindingBlacklistType {

	/** False positive. */
	FALSE_POSITIVE("False positive"),

	/** Toleration. */
	TOLERATION("Tolerated");

	/** The name shown to users. */
	private final String readableName;

	EFindingBlacklistType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
