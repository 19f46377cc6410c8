// Stand-in for the host engine's org.solmerio.engine.index.run.progress.EAnalysisState (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.progress;

/** Stand-in for the engine's EAnalysisState. */
public enum EAnalysisState {

	/** Catchup live analysis. */
	CATCHUP_LIVE_ANALYSIS,

	/** Live analysis. */
	LIVE_ANALYSIS,

	/** Rollback analysis. */
	ROLLBACK_ANALYSIS;
}
