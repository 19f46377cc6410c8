// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of branching layers that keep a {@link BranchCommitInfo} per commit in the raw store. The raw store holds
 * the commit infos (key {@link #COMMIT_PREFIX} + commit name), a head pointer per branch ({@link #HEAD_PREFIX} +
 * branch) and the data of each commit ({@link #DATA_PREFIX} + length of the commit name + commit name + key; the value
 * starts with a marker byte that tells a value from a deletion).
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase implements IBranchingLayer {

	/** Prefix of the keys of the commit infos. */
	private static final byte[] COMMIT_PREFIX = { 1, 'c' };

	/** Prefix of the keys of the head pointers. */
	private static final byte[] HEAD_PREFIX = { 1, 'h' };

	/** Prefix of the keys of the data. */
	static final byte[] DATA_PREFIX = { 1, 'd' };

	/** Separates the branch name and the timestamp in a commit name. */
	private static final byte NAME_SEPARATOR = 0;

	/** The raw store. */
	protected final IStore store;

	/** Creates the layer on the raw store. */
	protected BranchCommitInfoBasedBranchingLayerBase(IStore store) {
		this.store = store;
	}

	/** Returns the name of the commit: the branch name, a 0 byte and the timestamp (8 bytes). */
	public static byte[] createCommitName(String branchName, long timestamp) {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(branch.length + 1 + Long.BYTES).put(branch).put(NAME_SEPARATOR).putLong(timestamp)
				.array();
	}

	/** Parses a commit name into branch name and timestamp. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		int branchLength = commitName.length - 1 - Long.BYTES;
		return new Pair<>(new String(commitName, 0, branchLength, StandardCharsets.UTF_8),
				ByteBuffer.wrap(commitName, branchLength + 1, Long.BYTES).getLong());
	}

	/** Returns the commit name contained in the key of a commit info. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return Arrays.copyOfRange(commitKey, COMMIT_PREFIX.length, commitKey.length);
	}

	/** Parses the key of a commit info into branch name and timestamp. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns the head commit of the branch in the raw store, or {@code null}. */
	public static BranchCommitInfo readHeadCommit(String branchName, IStore store) throws StorageException {
		byte[] headName = store.get(concat(HEAD_PREFIX, branchName.getBytes(StandardCharsets.UTF_8)));
		if (headName == null) {
			return null;
		}
		return readCommit(store, headName);
	}

	/** Returns the info of the commit, or {@code null} if there is no such commit. */
	public BranchCommitInfo readCommit(byte[] commitName) throws StorageException {
		return readCommit(store, commitName);
	}

	static BranchCommitInfo readCommit(IStore store, byte[] commitName) throws StorageException {
		return StorageUtils.deserialize(store.get(concat(COMMIT_PREFIX, commitName)));
	}

	static void writeCommit(IStore store, BranchCommitInfo commit) throws StorageException {
		store.put(concat(COMMIT_PREFIX, commit.getCommitName()), StorageUtils.serialize(commit));
	}

	/** Returns the keys of all commit infos. */
	public List<byte[]> getCommitKeys() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(COMMIT_PREFIX, (key, value) -> keys.add(key));
		return keys;
	}

	@Override
	public List<BranchCommitInfo> getCommitInfos() throws StorageException {
		List<BranchCommitInfo> commits = new ArrayList<>();
		for (byte[] value : store.getEntriesStartingWith(COMMIT_PREFIX).getSecondList()) {
			commits.add(StorageUtils.deserialize(value));
		}
		return commits;
	}

	@Override
	public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException {
		BranchCommitInfo newest = null;
		for (BranchCommitInfo commit : getCommitInfos()) {
			if (commit.getBranchName().equals(branchName) && commit.getTimestamp() <= timestamp
					&& (newest == null || commit.getTimestamp() > newest.getTimestamp())) {
				newest = commit;
			}
		}
		return newest;
	}

	/**
	 * Returns the value of the key in the own layer of each of the commits (not inherited from parents), {@code null}
	 * where there is none.
	 */
	public List<byte[]> getValues(List<byte[]> commitNames, byte[] key) throws StorageException {
		List<byte[]> values = new ArrayList<>(commitNames.size());
		for (byte[] commitName : commitNames) {
			byte[] stored = store.get(dataKey(commitName, key));
			values.add(stored == null ? null : BranchCommitReadingStore.unmark(stored));
		}
		return values;
	}

	@Override
	public IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException {
		String branchName = historyAccessOption.getBranchName();
		if (branchName == null) {
			throw new StorageException("A branched store needs a branch to access");
		}
		if (!historyAccessOption.isWrite()) {
			BranchCommitInfo commit = getNewestCommitBeforeOrAt(branchName, historyAccessOption.getTimestamp());
			return new BranchCommitReadingStore(store, commit == null ? null : commit.getCommitName());
		}
		long writeTimestamp = historyAccessOption.getWriteTimestamp();
		byte[] commitName = createCommitName(branchName, writeTimestamp);
		BranchCommitInfo existing = readCommit(commitName);
		if (existing != null) {
			return new BranchCommitInsertingStore(store, commitName, existing.getParentCommitName());
		}
		BranchCommitInfo parent;
		if (historyAccessOption.getExplicitParentBranchName() != null) {
			parent = getNewestCommitBeforeOrAt(historyAccessOption.getExplicitParentBranchName(),
					historyAccessOption.getExplicitParentTimestamp());
		} else {
			parent = getNewestCommitBeforeOrAt(branchName, writeTimestamp - 1);
		}
		return new BranchCommitInsertingStore(store, commitName, parent == null ? null : parent.getCommitName());
	}

	/** Deletes the commit info with the given key and the commit's data. The head pointer is left as is. */
	public void deleteCommit(byte[] commitKey) throws StorageException {
		byte[] commitName = extractCommitNameFromCommitKey(commitKey);
		store.removeByPrefix(layerPrefix(commitName));
		store.remove(commitKey);
	}

	/** Allows writing to the commit with the given key again. */
	public void unsealCommit(byte[] commitKey) throws StorageException {
		BranchCommitInfo commit = readCommit(extractCommitNameFromCommitKey(commitKey));
		if (commit != null) {
			commit.setSealed(false);
			writeCommit(store, commit);
		}
	}

	/** Points the head of the branch to its newest commit (or removes the head if no commit is left). */
	public void recalculateHeadCommitPointer(String branchName) throws StorageException {
		BranchCommitInfo newest = getNewestCommitBeforeOrAt(branchName, Long.MAX_VALUE);
		byte[] headKey = concat(HEAD_PREFIX, branchName.getBytes(StandardCharsets.UTF_8));
		if (newest == null) {
			store.remove(headKey);
		} else {
			store.put(headKey, newest.getCommitName());
		}
	}

	/** Deletes all commits that are newer than the given timestamp of their branch and updates the heads. */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		Set<String> changedBranches = new HashSet<>();
		for (byte[] commitKey : getCommitKeys()) {
			Pair<String, Long> commit = parseCommitKey(commitKey);
			Long rollbackTimestamp = timestampByBranch.get(commit.getFirst());
			if (rollbackTimestamp != null && commit.getSecond() > rollbackTimestamp) {
				deleteCommit(commitKey);
				changedBranches.add(commit.getFirst());
			}
		}
		for (String branchName : changedBranches) {
			recalculateHeadCommitPointer(branchName);
		}
	}

	/**
	 * Creates the commit if it does not exist yet, makes it the head if it is the newest and seals its parent on the same
	 * branch. Fails for a sealed commit.
	 */
	static void ensureCommit(IStore store, byte[] commitName, byte[] parentCommitName) throws StorageException {
		BranchCommitInfo commit = readCommit(store, commitName);
		if (commit != null) {
			if (commit.isSealed()) {
				throw new StorageException("Commit is sealed: " + parseCommitName(commitName));
			}
			return;
		}
		writeCommit(store, new BranchCommitInfo(commitName, parentCommitName));
		Pair<String, Long> name = parseCommitName(commitName);
		if (parentCommitName != null && parseCommitName(parentCommitName).getFirst().equals(name.getFirst())) {
			BranchCommitInfo parent = readCommit(store, parentCommitName);
			if (parent != null && !parent.isSealed()) {
				parent.setSealed(true);
				writeCommit(store, parent);
			}
		}
		BranchCommitInfo head = readHeadCommit(name.getFirst(), store);
		if (head == null || head.getTimestamp() < name.getSecond()) {
			store.put(concat(HEAD_PREFIX, name.getFirst().getBytes(StandardCharsets.UTF_8)), commitName);
		}
	}

	/** Returns the prefix of all data keys of the commit. */
	static byte[] layerPrefix(byte[] commitName) {
		return ByteBuffer.allocate(DATA_PREFIX.length + Integer.BYTES + commitName.length).put(DATA_PREFIX)
				.putInt(commitName.length).put(commitName).array();
	}

	/** Returns the raw key of the key in the commit's layer. */
	/** Returns the commit name and the key of the raw key of a data entry, or {@code null} for other entries. */
	public static Pair<byte[], byte[]> splitDataKey(byte[] rawKey) {
		if (rawKey.length < DATA_PREFIX.length + Integer.BYTES
				|| !Arrays.equals(DATA_PREFIX, Arrays.copyOf(rawKey, DATA_PREFIX.length))) {
			return null;
		}
		int nameLength = ByteBuffer.wrap(rawKey, DATA_PREFIX.length, Integer.BYTES).getInt();
		int nameStart = DATA_PREFIX.length + Integer.BYTES;
		return new Pair<>(Arrays.copyOfRange(rawKey, nameStart, nameStart + nameLength),
				Arrays.copyOfRange(rawKey, nameStart + nameLength, rawKey.length));
	}

	/** Returns the raw key of the key in the layer of the commit. */
	public static byte[] createDataKey(byte[] commitName, byte[] key) {
		return dataKey(commitName, key);
	}

	static byte[] dataKey(byte[] commitName, byte[] key) {
		return concat(layerPrefix(commitName), key);
	}

	static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
