package com.melnevo.index.repository.tfs;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Information kept about a TFS (TFVC) repository between the updates of its connector: the server paths of the
 * branches found so far, so that a branch stays known (and its commits readable) after its folder was deleted.
 */
@Index(name = TfsRepositoryInfoIndex.INDEX_NAME)
public class TfsRepositoryInfoIndex extends IndexBase implements IProjectIndex {

	/** The name of the index (renamed per connector). */
	public static final String INDEX_NAME = "tfs-repository-infos";

	/** The prefix of the keys of the branch paths. */
	private static final String BRANCH_PATH_KEY_PREFIX = "branch-path:";

	public TfsRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Remembers the server path of the branch. */
	public void setBranchPath(String branchName, String serverPath) throws StorageException {
		// Key "branch-path:" plus the branch name, e.g. "branch-path:dev"; storing a branch again
		// overwrites its path.
		store.putWithString(BRANCH_PATH_KEY_PREFIX + branchName, serverPath.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the server paths of all branches found so far, by branch name. */
	public Map<String, String> getBranchPaths() throws StorageException {
		Map<String, String> result = new TreeMap<>();
		// Reads every key with the prefix; stripping the prefix gives the branch name. Sorted by
		// name.
		store.scan(BRANCH_PATH_KEY_PREFIX.getBytes(StandardCharsets.UTF_8),
				(key, value) -> result.put(
						new String(key, StandardCharsets.UTF_8).substring(BRANCH_PATH_KEY_PREFIX.length()),
						new String(value, StandardCharsets.UTF_8)));
		return result;
	}
}
