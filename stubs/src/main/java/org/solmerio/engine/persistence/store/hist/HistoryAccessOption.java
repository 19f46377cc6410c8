// Stand-in for the host engine's org.solmerio.engine.persistence.store.hist.HistoryAccessOption (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.hist;

import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;

/**
 * Tells which version of a store to access: the branch (none for unbranched stores), the timestamp to read and, for
 * writing access, the timestamp of the commit to write.
 */
public class HistoryAccessOption {

	/** The timestamp that stands for the head. */
	private static final long HEAD = Long.MAX_VALUE;

	/** The branch, {@code null} for unbranched access. */
	private final String branchName;

	/** The timestamp to read. */
	private final long timestamp;

	/** The timestamp of the commit to write, or {@code null} for read-only access. */
	private final Long writeTimestamp;

	/** The branch of an explicitly set parent commit of the written commit. */
	private String explicitParentBranchName;

	/** The timestamp of an explicitly set parent commit of the written commit. */
	private long explicitParentTimestamp;

	private HistoryAccessOption(String branchName, long timestamp, Long writeTimestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.writeTimestamp = writeTimestamp;
	}

	/** Reads the branch at the given timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, null);
	}

	/** Reads the head of the branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, HEAD, null);
	}

	/** Reads the head of an unbranched store. */
	public static HistoryAccessOption readHeadUnbranched() {
		return new HistoryAccessOption(null, HEAD, null);
	}

	/** Reads an unbranched store at the given timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return new HistoryAccessOption(null, timestamp, null);
	}

	/** Reads the head of the branch and writes into its commit at the given timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, HEAD, timestamp);
	}

	/** Sets the parent of the written commit, instead of the newest earlier commit of its branch. */
	public void setExplicitParentCommit(String branchName, long timestamp) {
		explicitParentBranchName = branchName;
		explicitParentTimestamp = timestamp;
	}

	/**
	 * Opens the store of the index on the raw store: unbranched access gives the raw store, branched access the
	 * version of the branch (see {@link CommitLayeringBranchingLayer#openStore(HistoryAccessOption)}).
	 */
	public IStore createStore(IStore rawStore, SchemaEntry<?> schemaEntry) throws StorageException {
		if (branchName == null) {
			return rawStore;
		}
		return new CommitLayeringBranchingLayer(rawStore).openStore(this);
	}

	/** Returns the same access for an unbranched store. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		return new HistoryAccessOption(null, timestamp, writeTimestamp);
	}

	/** Returns the branch, {@code null} for unbranched access. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp to read ({@link Long#MAX_VALUE} for the head). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the timestamp to read, the current time for the head. */
	public long getTimestampOrNow() {
		if (isReadHead()) {
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	/** Returns whether the head is read. */
	public boolean isReadHead() {
		return timestamp == HEAD;
	}

	/** Returns whether this access writes. */
	public boolean isWrite() {
		return writeTimestamp != null;
	}

	/** Returns the timestamp of the commit to write. */
	public long getWriteTimestamp() {
		return writeTimestamp;
	}

	/** Returns the branch of the explicit parent commit, or {@code null}. */
	public String getExplicitParentBranchName() {
		return explicitParentBranchName;
	}

	/** Returns the timestamp of the explicit parent commit. */
	public long getExplicitParentTimestamp() {
		return explicitParentTimestamp;
	}
}
