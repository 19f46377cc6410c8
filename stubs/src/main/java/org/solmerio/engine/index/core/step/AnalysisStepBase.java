// Stand-in for the host engine's org.solmerio.engine.index.core.step.AnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.step;

/**
 * Base class of the analysis steps. The engine fills the annotated fields (indexes, deltas, parameters) of a step and
 * then calls {@link #execute()}.
 */
public abstract class AnalysisStepBase {

	/** Performs the step. */
	public abstract void execute() throws Exception;
}
