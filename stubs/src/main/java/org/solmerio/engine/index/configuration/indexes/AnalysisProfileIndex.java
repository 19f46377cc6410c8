// Stand-in for the host engine's org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.indexes;

/** Stand-in for the engine's AnalysisProfileIndex. */
public class AnalysisProfileIndex {
}
