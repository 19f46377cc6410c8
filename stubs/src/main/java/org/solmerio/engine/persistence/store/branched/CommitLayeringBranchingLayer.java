// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;

/** The branching layer that keeps each commit's changes as a layer over its parent commit. */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** Creates the layer on the raw store. */
	public CommitLayeringBranchingLayer(IStore store) {
		super(store);
	}
}
