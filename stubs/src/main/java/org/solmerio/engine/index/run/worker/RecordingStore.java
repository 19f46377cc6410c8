// Stand-in for the host engine's org.solmerio.engine.index.run.worker.RecordingStore (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.worker;

/** Stand-in for the engine's RecordingStore. */
public class RecordingStore {
}
