// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestDetails (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

/** The details of a test (its implementation, location and when it last changed). */
public class TestDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The timestamp of the commit in which the test last changed. */
	private long lastChangedTimestamp;

	/** Returns the timestamp of the commit in which the test last changed. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Sets the timestamp of the commit in which the test last changed. */
	public void setLastChangedTimestamp(long lastChangedTimestamp) {
		this.lastChangedTimestamp = lastChangedTimestamp;
	}
}
