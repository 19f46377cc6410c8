// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * Read-only view of the data of a branched raw store as seen at one commit: the commit's own layer over the layers of
 * its parent commits. A view without commit is empty.
 */
public class BranchCommitReadingStore implements IStore {

	/** Marker byte of a stored value. */
	private static final byte VALUE_MARKER = 1;

	/** Marker byte of a deletion. */
	private static final byte DELETION_MARKER = 0;

	/** The raw store. */
	protected final IStore store;

	/** The name of the commit whose view this is, or {@code null}. */
	protected final byte[] commitName;

	/** Creates the view of the commit with the given name. */
	public BranchCommitReadingStore(IStore store, byte[] commitName) {
		this.store = store;
		this.commitName = commitName;
	}

	/** Returns the commit names from this commit back to the first commit. */
	private List<byte[]> getCommitChain() throws StorageException {
		List<byte[]> chain = new ArrayList<>();
		byte[] current = commitName;
		while (current != null) {
			chain.add(current);
			current = getParentCommitName(current);
		}
		return chain;
	}

	/** Returns the name of the parent of the commit, or {@code null}. */
	protected byte[] getParentCommitName(byte[] commit) throws StorageException {
		BranchCommitInfo info = BranchCommitInfoBasedBranchingLayerBase.readCommit(store, commit);
		return info == null ? null : info.getParentCommitName();
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		for (byte[] commit : getCommitChain()) {
			byte[] stored = store.get(BranchCommitInfoBasedBranchingLayerBase.dataKey(commit, key));
			if (stored != null) {
				return unmark(stored);
			}
		}
		return null;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		throw new StorageException("The store of a commit can only be read");
	}

	/** Returns the abbreviator of the raw store: one string table for all commits, which reading a commit can extend. */
	@Override
	public StorageStringAbbreviator getAbbreviator() {
		return store.getAbbreviator();
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		throw new StorageException("The store of a commit can only be read");
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
			throws StorageException {
		TreeMap<byte[], byte[]> merged = new TreeMap<>(Arrays::compareUnsigned);
		List<byte[]> chain = getCommitChain();
		// Oldest first, so the newer layers overwrite the older ones.
		Collections.reverse(chain);
		for (byte[] commit : chain) {
			byte[] prefix = BranchCommitInfoBasedBranchingLayerBase.layerPrefix(commit);
			byte[] rawBegin = BranchCommitInfoBasedBranchingLayerBase.concat(prefix,
					beginKey == null ? new byte[0] : beginKey);
			List<byte[]> keys = new ArrayList<>();
			List<byte[]> values = new ArrayList<>();
			IKeyValueCallback collector = (key, value) -> {
				keys.add(Arrays.copyOfRange(key, prefix.length, key.length));
				values.add(value);
			};
			if (endKey == null) {
				store.scan(rawBegin, nextPrefix(prefix), collector, true);
			} else {
				store.scan(rawBegin, BranchCommitInfoBasedBranchingLayerBase.concat(prefix, endKey), collector, true);
			}
			for (int i = 0; i < keys.size(); i++) {
				merged.put(keys.get(i), values.get(i));
			}
		}
		for (Map.Entry<byte[], byte[]> entry : merged.entrySet()) {
			byte[] value = unmark(entry.getValue());
			if (value != null) {
				callback.callback(entry.getKey(), includeValues ? value : null);
			}
		}
	}

	/** Returns the smallest key after all keys with the given prefix (0xff bytes at its end carry over). */
	private static byte[] nextPrefix(byte[] prefix) {
		byte[] next = prefix.clone();
		int i = next.length - 1;
		while (++next[i] == 0) {
			i--;
		}
		return Arrays.copyOf(next, i + 1);
	}

	/** Returns the stored value of a marked value, {@code null} for a deletion. */
	public static byte[] unmark(byte[] stored) {
		if (stored[0] == DELETION_MARKER) {
			return null;
		}
		return Arrays.copyOfRange(stored, 1, stored.length);
	}

	/** Returns the marked form of the value, or of a deletion for {@code null}. */
	public static byte[] mark(byte[] value) {
		if (value == null) {
			return new byte[] { DELETION_MARKER };
		}
		byte[] stored = new byte[value.length + 1];
		stored[0] = VALUE_MARKER;
		System.arraycopy(value, 0, stored, 1, value.length);
		return stored;
	}
}
