// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

/** Stand-in for the engine's CommitLayeringBranchingLayer. */
public class CommitLayeringBranchingLayer {
}
