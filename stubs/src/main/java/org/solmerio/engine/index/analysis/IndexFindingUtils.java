// Stand-in for the host engine's org.solmerio.engine.index.analysis.IndexFindingUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis;

/** Stand-in for the engine's IndexFindingUtils. */
public class IndexFindingUtils {
}
