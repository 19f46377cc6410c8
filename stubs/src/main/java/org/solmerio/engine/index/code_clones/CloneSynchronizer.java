// Stand-in for the host engine's org.solmerio.engine.index.code_clones.CloneSynchronizer (not part of this program): only the members this program calls.
package org.solmerio.engine.index.code_clones;

/** Stand-in for the engine's CloneSynchronizer. */
public class CloneSynchronizer {
}
