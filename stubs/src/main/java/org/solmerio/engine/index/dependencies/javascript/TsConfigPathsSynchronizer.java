// Stand-in for the host engine's org.solmerio.engine.index.dependencies.javascript.TsConfigPathsSynchronizer (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.javascript;

/** Stand-in for the engine's TsConfigPathsSynchronizer. */
public class TsConfigPathsSynchronizer {
}
