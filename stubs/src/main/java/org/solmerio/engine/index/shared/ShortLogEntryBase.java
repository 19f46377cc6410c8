// Stand-in for the host engine's org.solmerio.engine.index.shared.ShortLogEntryBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** The short form of a log entry of a job or service call, as the log indexes keep it: its time and its errors. */
public abstract class ShortLogEntryBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time of the entry. */
	private final long timestamp;

	/** The number of errors the entry holds. */
	private final int errorCount;

	/** Constructor. */
	protected ShortLogEntryBase(long timestamp, int errorCount) {
		this.timestamp = timestamp;
		this.errorCount = errorCount;
	}

	/** Returns the time of the entry. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the number of errors the entry holds. */
	public int getErrorCount() {
		return errorCount;
	}
}
