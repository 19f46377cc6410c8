// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.AnalysisGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

/** Stand-in for the engine's AnalysisGroup. */
public class AnalysisGroup {
}
