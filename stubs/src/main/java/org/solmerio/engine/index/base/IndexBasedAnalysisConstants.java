// Stand-in for the host engine's org.solmerio.engine.index.base.IndexBasedAnalysisConstants (not part of this program): only the members this program calls.
package org.solmerio.engine.index.base;

/** Stand-in for the engine's IndexBasedAnalysisConstants. */
public class IndexBasedAnalysisConstants {
}
