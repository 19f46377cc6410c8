// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

/** Stand-in for the engine's BranchRenamingCommitTreeFacade. */
public class BranchRenamingCommitTreeFacade {
}
