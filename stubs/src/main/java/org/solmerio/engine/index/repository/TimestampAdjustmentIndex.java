// Stand-in for the host engine's org.solmerio.engine.index.repository.TimestampAdjustmentIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.OptionalLong;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keeps the adjusted commit timestamps of a repository unique: per branch it stores the last adjusted timestamp,
 * and each adjusted timestamp is later than that and than the parents' adjusted timestamps.
 */
@Index(name = "timestamp-adjustment")
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the store. */
	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the adjusted timestamp of the node: the desired timestamp, or the smallest later one that is after the
	 * last adjusted timestamp of its branch and after the adjusted timestamps of its parents. A node already adjusted
	 * for the desired timestamp keeps its adjusted timestamp.
	 */
	public void adjustTimestamp(long desiredTimestamp, CommitTreeNode node) throws StorageException {
		OptionalLong previous = node.getAdjustedTimestamp();
		if (previous.isPresent() && getOriginalTimestamp(node.getBranchName(), previous.getAsLong())
				.orElse(previous.getAsLong()) == desiredTimestamp) {
			return;
		}
		long adjusted = desiredTimestamp;
		byte[] lastOnBranch = store.getWithString(node.getBranchName());
		if (lastOnBranch != null) {
			adjusted = Math.max(adjusted, ByteArrayUtils.byteArrayToLong(lastOnBranch) + 1);
		}
		for (CommitTreeNode parent : node.getParents()) {
			if (parent.getAdjustedTimestamp().isPresent()) {
				adjusted = Math.max(adjusted, parent.getAdjustedTimestamp().getAsLong() + 1);
			}
		}
		node.setAdjustedTimestamp(adjusted);
		store.putWithString(node.getBranchName(), ByteArrayUtils.longToByteArray(adjusted));
		if (adjusted != desiredTimestamp) {
			store.putWithString(originalTimestampKey(node.getBranchName(), adjusted),
					ByteArrayUtils.longToByteArray(desiredTimestamp));
		}
	}

	/** Returns the original timestamp of the commit with the adjusted timestamp, if its timestamp was adjusted. */
	public OptionalLong getOriginalTimestamp(String branchName, long adjustedTimestamp) throws StorageException {
		byte[] original = store.getWithString(originalTimestampKey(branchName, adjustedTimestamp));
		if (original == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(original));
	}

	private static String originalTimestampKey(String branchName, long adjustedTimestamp) {
		return "original:" + branchName + "@" + adjustedTimestamp;
	}
}
