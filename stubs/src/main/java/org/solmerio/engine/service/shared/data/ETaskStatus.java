// Stand-in for the host engine's org.solmerio.engine.service.shared.data.ETaskStatus (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

/** The status of a task. */
public enum ETaskStatus {

	/** The task is open. */
	OPEN("Open"),

	/** The task is resolved. */
	RESOLVED("Resolved"),

	/** The resolution of the task is verified. */
	VERIFIED("Verified"),

	/** The task is discarded. */
	DISCARDED("Discarded");

	/** The name shown to users. */
	private final String readableName;

	ETaskStatus(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
