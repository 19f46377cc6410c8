// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.IBranchingLayer (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** A store that keeps its data in layers, one per commit of a branch, each commit based on a parent commit. */
public interface IBranchingLayer {

	/** Opens a view of the data as the history access option gives (which commit to read, which to write). */
	IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the infos of all commits, ordered by their names. */
	List<BranchCommitInfo> getCommitInfos() throws StorageException;

	/** Returns the newest commit of the branch at or before the timestamp, or {@code null} if there is none. */
	BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;
}
