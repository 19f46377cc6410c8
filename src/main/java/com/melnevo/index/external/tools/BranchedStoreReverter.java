/*
 * Command-line tool that rewrites one branched store from a backup. Commits newer than the end
 * timestamp are deleted, and commits at exactly that timestamp are unsealed. The base class copies
 * every other ZIP entry unchanged and calls processStore only for the entry whose name ends in the
 * chosen store name. The edited store is then exported into the new backup. The head commit
 * pointer of each branch that was touched is recalculated only after all commit edits are done.
 */
package com.melnevo.index.external.tools;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.options.Option;

/**
 * Reverts all changes to a {@link BranchCommitInfoBasedBranchingLayerBase} later than a given time stamp. Commits at
 * exactly the given time stamp are unsealed.
 */
public class BranchedStoreReverter extends BackupModifierToolBase {

	/** Name of the store to process. */
	private String storeName;

	@Override
	protected File checkPreconditions() {
		// The store name has no default, so it is checked before the base class validates the file
		// and its version.
		exitIfFalse(getChangedStoreName() != null, "Must provide name of a store to modify!");
		return super.checkPreconditions();
	}

	@Override
	protected String getChangedStoreName() {
		return storeName;
	}

	@Override
	protected void processStore(IStore store, ZipArchiveOutputStream zos, StoreFactory storeFactory)
			throws StorageException, IOException {
		// Commits are edited through a compressing view of the imported store, while the unwrapped
		// store is what gets exported.
		CompressingStore compressedInputStore = new CompressingStore(store);
		deleteCommitsAfter(compressedInputStore, endTimestamp);
		writeOutputStore(zos, store);
	}

	private static void deleteCommitsAfter(IStore store, long timestamp) throws StorageException {
		CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(store);

		// used to recalculate the head commit pointer after all commits have been deleted or unsealed
		Set<String> branchesToRecalculateHeadPointers = new HashSet<>();

		for (byte[] commitKey : branchingLayer.getCommitKeys()) {
			Pair<String, Long> branchNameAndTimestamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKey);
			String branchName = branchNameAndTimestamp.getFirst();
			long commitTimestamp = branchNameAndTimestamp.getSecond();

			// With an end timestamp of 100, a commit at 150 is deleted, one at 100 is unsealed and
			// one at 90 is kept as is. Only the first two mark their branch for a head pointer
			// update.
			if (commitTimestamp > timestamp) {
				branchingLayer.deleteCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			} else if (commitTimestamp == timestamp) {
				branchingLayer.unsealCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			}
		}

		// This runs after the loop, so each branch's pointer is computed from its final set of
		// commits and each branch is handled once.
		for (String branch : branchesToRecalculateHeadPointers) {
			branchingLayer.recalculateHeadCommitPointer(branch);
		}
	}

	/** Option for the name of the store that this tool will modify. */
	@Option(shortName = 's', longName = "store", description = "Set the name of the store to revert.")
	public void setStoreName(String storeName) {
		// A second --store option ends the run, like the base class options.
		exitIfFalse(getChangedStoreName() == null, "May only set store name once!");
		this.storeName = storeName;
	}

	/** Main */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(BranchedStoreReverter::new, args);
	}
}
