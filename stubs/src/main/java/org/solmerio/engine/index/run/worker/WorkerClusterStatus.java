// Stand-in for the host engine's org.solmerio.engine.index.run.worker.WorkerClusterStatus (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.worker;

/** Stand-in for the engine's WorkerClusterStatus. */
public class WorkerClusterStatus {
}
