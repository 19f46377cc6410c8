// Stand-in for the host engine's org.solmerio.engine.index.run.progress.AnalysisState (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.progress;

import java.io.Serializable;

/** The analysis state of a branch: what kind of analysis runs, and up to which time it got. */
public class AnalysisState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kind of analysis. */
	private final EAnalysisState state;

	/** The timestamp up to which the branch is analyzed. */
	private final long timestamp;

	/** Constructor. */
	public AnalysisState(EAnalysisState state, long timestamp) {
		this.state = state;
		this.timestamp = timestamp;
	}

	/** Returns the kind of analysis. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the timestamp up to which the branch is analyzed. */
	public long getTimestamp() {
		return timestamp;
	}
}
