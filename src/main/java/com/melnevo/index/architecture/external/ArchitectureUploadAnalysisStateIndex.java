/*
 * Records, per architecture file and commit, whether an upload added or deleted it, under keys of
 * the form branch#-#uniformPath#-#timestamp built by createKey and parsed back by splitKey.
 * Branch-scoped reads and cleanup use a prefix scan on the branch plus delimiter. Rollback instead
 * scans every key and drops those on a branch that are newer than the target timestamp, and
 * performRollback applies this to each branch in its map.
 */
package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Index for the analysis state of uploaded architectures. Each entry stores
 * whether an architecture file was added or deleted, keyed by branch, uniform
 * path and timestamp.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ArchitectureUploadAnalysisStateIndex
		extends SerializationBasedValueIndex<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> implements
		IProjectIndex, IRollbackableIndex {

	/**
	 * Delimiter between the branch, uniform path and timestamp parts of a key.
	 */
	private static final String KEY_DELIMITER = "#-#";

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "architecture-upload-state";

	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	@ExportToTypeScript
	public enum EArchitectureUploadType {
		ADD,
		DELETE
	}

	/**
	 * The key is built from the commit's branch and timestamp, so a second upload of the same path
	 * at a different timestamp gets its own entry.
	 */
	public void setValue(String uniformPath, CommitDescriptor commit, EArchitectureUploadType value)
			throws StorageException {
		super.setValue(createKey(uniformPath, commit), value);
	}

	/** Splits a key into its uniform path and commit. */
	public static Pair<String, CommitDescriptor> splitKey(String key) {
		// String.split treats the delimiter as a regular expression, but "#-#" has no special
		// characters, so it splits literally.
		String[] parts = key.split(KEY_DELIMITER);

		// Part order mirrors createKey: "main#-#a/b.arch#-#100" gives the pair (a/b.arch, commit
		// on main at 100). This assumes neither the branch nor the path contains the delimiter.
		return new Pair<>(parts[1], new CommitDescriptor(parts[0], Long.parseLong(parts[2])));
	}

	private static String createKey(String uniformPath, CommitDescriptor commit) {
		return commit.getBranchName() + KEY_DELIMITER + uniformPath + KEY_DELIMITER + commit.getTimestamp();
	}

	/**
	 * Retrieves all entries for this branch.
	 */
	public PairList<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> getAllEntriesForBranch(
			String branch) throws StorageException {
		// Ending the prefix with the delimiter keeps branch "main" from also matching keys of a
		// branch such as "main2".
		return getEntriesStartingWith(branch + KEY_DELIMITER);
	}

	/** Removes all entries on the commit's branch at or before this commit. */
	public void removeAllEntriesBeforeOrAt(CommitDescriptor commit) throws StorageException {
		ArrayList<String> toRemove = new ArrayList<>();
		PairList<String, EArchitectureUploadType> allEntries = getEntriesStartingWith(commit.getBranchName() + "#-#");
		for (Pair<String, EArchitectureUploadType> entry : allEntries) {
			Pair<String, CommitDescriptor> keyComponents = splitKey(entry.getFirst());
			// The comparison is inclusive, so an entry stamped exactly at the commit's timestamp
			// is removed too.
			if (keyComponents.getSecond().getTimestamp() <= commit.getTimestamp()) {
				toRemove.add(entry.getFirst());
			}
		}

		removeValues(toRemove);
	}

	@Override
	public void rollbackTo(String branch, long timestamp) throws StorageException {
		// Unlike the branch-scoped methods, rollback reads every key and checks the branch only
		// after parsing each one.
		List<String> keys = getAllKeys();
		List<String> keysToBeRemoved = new ArrayList<>();

		for (String key : keys) {
			CommitDescriptor keyCommit = ArchitectureUploadAnalysisStateIndex.splitKey(key).getSecond();
			// Only strictly later entries on the given branch are dropped, so an entry at exactly
			// the timestamp survives and other branches are untouched.
			if (keyCommit.getTimestamp() > timestamp && keyCommit.getBranchName().equals(branch)) {
				keysToBeRemoved.add(key);
			}
		}

		removeValues(keysToBeRemoved);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			rollbackTo(entry.getKey(), entry.getValue());
		}
	}

}
