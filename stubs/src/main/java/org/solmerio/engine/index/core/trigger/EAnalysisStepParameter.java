// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.EAnalysisStepParameter (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

/** Stand-in for the engine's EAnalysisStepParameter. */
public enum EAnalysisStepParameter {

	/** Ignore for rollback. */
	IGNORE_FOR_ROLLBACK,

	/** Merge input deltas. */
	MERGE_INPUT_DELTAS;
}
