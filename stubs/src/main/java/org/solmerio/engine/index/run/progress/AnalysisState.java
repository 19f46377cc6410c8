// Stand-in for the host engine's org.solmerio.engine.index.run.progress.AnalysisState (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.progress;

/** Stand-in for the engine's AnalysisState. */
public class AnalysisState {
}
