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
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.options.Option;

/**
 * Reverts a branched store by deleting all commits that lie AFTER the given
 * timestamp.
 * 
 * Usage of this tool without first verifying what you are doing is a surefire way of
 * shooting yourself in the foot!
 */
public class BranchedStoreReverter extends BackupModifierToolBase {

	/** The name of the store to change. */
	private String storeName;

	/** Check all preconditions and return the input backup file if they are all met */
	@Override
	protected File checkPreconditions() {
		// Checked before the base preconditions so a missing store name is reported before the
		// file is examined.
		exitIfFalse(getChangedStoreName() != null, "Must provide name of a store to modify!");
		return super.checkPreconditions();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangedStoreName() {
		return storeName;
	}

	/** {@inheritDoc} */
	@Override
	protected void processStore(InMemoryStore store, ZipArchiveOutputStream zos)
			throws StorageException, IOException {
		// Changes go through the compressing wrapper but land in the same in-memory store, which
		// is why the unwrapped store is written out.
		CompressingStore compressedInputStore = new CompressingStore(store);
		deleteCommitsAfter(compressedInputStore, endTimestamp);
		writeOutputStore(zos, store);
	}

	/** Delete all commits in the branched index that occurred after the given timestamp */
	private static void deleteCommitsAfter(IStore store, long timestamp) throws StorageException {
		CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(store);

		// The head commit pointer of a branch must be recalculated if it has a commit at or after the
		// given timestamp. After looping through the commits their head commit pointers will be recalculated.
		Set<String> branchesToRecalculateHeadPointers = new HashSet<>();

		for (byte[] commitKey : branchingLayer.getCommitKeys()) {
			Pair<String, Long> branchNameAndTimestamp = BranchCommitInfoBasedBranchingLayerBase
					.parseCommitKey(commitKey);
			String branchName = branchNameAndTimestamp.getFirst();
			long commitTimestamp = branchNameAndTimestamp.getSecond();

			// Commits strictly after the cutoff are removed and the commit exactly at it is kept
			// but reopened, e.g. with cutoff 100 the commit at 101 is deleted and the one at 100
			// is unsealed.
			if (commitTimestamp > timestamp) {
				// A commit after the timestamp has to be deleted.
				branchingLayer.deleteCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			} else if (commitTimestamp == timestamp) {
				// A commit at the given timestamp has to be unsealed, so that further data
				// can be added to it.
				branchingLayer.unsealCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			}
		}

		// Head pointers are recalculated only after all deletions so each branch's head reflects
		// its final set of commits.
		for (String branch : branchesToRecalculateHeadPointers) {
			branchingLayer.recalculateHeadCommitPointer(branch);
		}
	}

	/** Set the name of the store to revert. */
	@Option(shortName = 's', longName = "store", description = "Set the name of the store to revert.")
	public void setStoreName(String storeName) {
		// Only the first store name is accepted; a second one exits.
		exitIfFalse(getChangedStoreName() == null, "May only set store name once!");
		this.storeName = storeName;
	}

	/** entry point */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(BranchedStoreReverter::new, args);
	}
}
