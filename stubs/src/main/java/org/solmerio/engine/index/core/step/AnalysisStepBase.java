// Stand-in for the host engine's org.solmerio.engine.index.core.step.AnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.step;

/** Stand-in for the engine's AnalysisStepBase. */
public abstract class AnalysisStepBase {
}
