// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.IBranchingLayer (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

/** Stand-in for the engine's IBranchingLayer. */
public interface IBranchingLayer {
}
