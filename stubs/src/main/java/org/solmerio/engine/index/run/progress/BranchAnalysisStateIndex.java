// Stand-in for the host engine's org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Keeps the {@link AnalysisState} of each branch of a project. */
@Index(name = BranchAnalysisStateIndex.INDEX_NAME)
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "branch-analysis-state";

	/** Creates the index on the given store. */
	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** Returns the analysis state of the branch, or {@code null} if it has none. */
	public AnalysisState getAnalysisState(String branchName) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(branchName));
	}

	/** Sets the analysis state of the branch. */
	public void setAnalysisState(String branchName, AnalysisState state) throws StorageException {
		store.putWithString(branchName, StorageUtils.serialize(state));
	}
}
