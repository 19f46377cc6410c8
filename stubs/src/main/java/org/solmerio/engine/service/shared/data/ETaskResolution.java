// Stand-in for the host engine's org.solmerio.engine.service.shared.data.ETaskResolution (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

/** How a task was resolved. */
public enum ETaskResolution {

	/** The task was done. */
	DONE("Done"),

	/** The task was found invalid. */
	INVALID("Invalid"),

	/** The task will not be done. */
	WONT_FIX("Won't fix");

	/** The name shown to users. */
	private final String readableName;

	ETaskResolution(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
