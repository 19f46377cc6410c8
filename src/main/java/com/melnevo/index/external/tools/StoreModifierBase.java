package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for tools that modify an external analysis result or an external upload store.
 */
public abstract class StoreModifierBase extends BackupModifierToolBase {

	/**
	 * Prints the timestamp both raw and as a Date, followed by the partition and the counts of
	 * added or changed and of deleted keys, for example "+3, -1".
	 */
	protected static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		printInfo("    " + prefix + commit.getTimestamp() + " (" + new Date(commit.getTimestamp()) + "): "
						+ commit.getPartition() + ", +" + commit.getFileDelta().getAddedOrChangedKeys().size() + ", -"
						+ commit.getFileDelta().getDeletedKeys().size());
	}

	@Override
	protected void processStore(IStore store, ZipArchiveOutputStream zos, StoreFactory storeFactory)
			throws StorageException, IOException {
		// Reads go through a CompressingStore so the values are read in the same form modifyStore
		// writes them.
		CompressingStore compressedInputStore = new CompressingStore(store);

		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(compressedInputStore));
		// Commits are grouped by branch name, the branches in the order of their first commit, so
		// a parent on another branch comes first; within each group the order of extraction stays.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = commits.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName, LinkedHashMap::new,
						Collectors.toList()));

		IStore outputStore = storeFactory.createNewStore();
		// The temporary output store is removed in every case, including when modifying or writing
		// fails.
		try {
			CompressingStore compressedOutputStore = new CompressingStore(outputStore);

			modifyStore(compressedInputStore, compressedOutputStore, commitsByBranch);

			// The raw output store is written to the zip, so the compressed values written through
			// the wrapper end up in the archive.
			writeOutputStore(zos, outputStore);
		} finally {
			storeFactory.removeStore(outputStore);
		}
	}

	/**
	 * Subclasses should implement this method to manipulate the store. Implementations should write the updated values
	 * to the output {@link CompressingStore output store} and can request the history of commits per branch from
	 * {@link CompressingStore input store}.
	 *
	 * @param inputStore
	 * 		Contains the original data.
	 * @param outputStore
	 * 		Where changes must be written to.
	 * @param commitsByBranch
	 * 		Provides access to the commits in the input store by branch.
	 */
	protected abstract void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
										Map<String, List<ParentedCommitDescriptor>> commitsByBranch)
			throws StorageException;

	/**
	 * Returns the descriptor unchanged when it has no parent or already points at the last copied
	 * commit. Otherwise it gets the last copied commit as its parent, or no parent when nothing
	 * has been copied yet on this branch.
	 */
	protected static ParentedCommitDescriptor fixParentCommits(ParentedCommitDescriptor lastAddedCommitDescriptor,
			ParentedCommitDescriptor commitDescriptor) throws AssertionError {
		CommitDescriptor parentCommit = commitDescriptor.getFirstParentCommit();
		// At most one parent is allowed, because only the first parent is rewired.
		CCSMAssert.isTrue(commitDescriptor.getParentCommits().size() <= 1,
				"did not expect more than one parent in an external commit.");
		if (parentCommit != null && !parentCommit.equals(lastAddedCommitDescriptor)) {
			if (lastAddedCommitDescriptor == null) {
				return new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
			} else {
				return new ParentedCommitDescriptor(commitDescriptor, Arrays.asList(lastAddedCommitDescriptor));
			}
		}
		return commitDescriptor;
	}
}
