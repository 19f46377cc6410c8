// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base of indexes that map commits to the ids found for them (e.g. issue ids in commit messages) and back. The ids of
 * a commit are stored under {@link #COMMIT_KEY_PREFIX} + commit, the commits of an id under {@link #ID_KEY_PREFIX} +
 * id; both as sets of strings.
 */
public abstract class RepositoryCommitMappingIndexBase extends SerializationBasedValueIndexBase<HashSet<String>> {

	/** The prefix of the keys under which the commits of an id are stored. */
	public static final byte[] ID_KEY_PREFIX = StringUtils.stringToBytes("id#");

	/** The prefix of the keys under which the ids of a commit are stored. */
	public static final byte[] COMMIT_KEY_PREFIX = StringUtils.stringToBytes("commit#");

	/** Creates the index on the store. */
	protected RepositoryCommitMappingIndexBase(IStore store) {
		super(store);
	}

	/** Returns the ids of the store keys that are id keys (other keys are skipped). */
	public static List<String> extractIssueIdsFromStoreKeys(List<StorageKey> storeKeys) {
		String idKeyPrefix = StringUtils.bytesToString(ID_KEY_PREFIX);
		List<String> ids = new ArrayList<>();
		for (StorageKey storeKey : storeKeys) {
			String key = StringUtils.bytesToString(storeKey.getBytes());
			if (key.startsWith(idKeyPrefix)) {
				ids.add(key.substring(idKeyPrefix.length()));
			}
		}
		return ids;
	}
}
