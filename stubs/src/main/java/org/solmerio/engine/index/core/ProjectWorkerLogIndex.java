// Stand-in for the host engine's org.solmerio.engine.index.core.ProjectWorkerLogIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

/** Stand-in for the engine's ProjectWorkerLogIndex. */
public class ProjectWorkerLogIndex {
}
