// Stand-in for the host engine's org.solmerio.engine.index.baseline.BaselineInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.baseline;

import java.io.Serializable;

/** A baseline of a project: a named point in time. */
public class BaselineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the baseline. */
	private final String name;

	/** The point in time of the baseline. */
	private final long timestamp;

	/** Constructor. */
	public BaselineInfo(String name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}

	/** Returns the name of the baseline. */
	public String getName() {
		return name;
	}

	/** Returns the point in time of the baseline. */
	public long getTimestamp() {
		return timestamp;
	}
}
