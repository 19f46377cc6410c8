// Stand-in for the host engine's org.solmerio.engine.index.process.ProcessArtifactIndexes (not part of this program): only the members this program calls.
package org.solmerio.engine.index.process;

/** Stand-in for the engine's ProcessArtifactIndexes. */
public class ProcessArtifactIndexes {
}
