// Stand-in for the host engine's org.solmerio.engine.index.repository.TimestampAdjustmentIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keeps the adjusted commit timestamps of a repository unique: per branch it stores the last adjusted timestamp,
 * and each adjusted timestamp is later than that and than the parents' adjusted timestamps.
 */
public class TimestampAdjustmentIndex extends IndexBase {

	/** Creates the index on the store. */
	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the adjusted timestamp of the node: the desired timestamp, or the smallest later one that is after the
	 * last adjusted timestamp of its branch and after the adjusted timestamps of its parents.
	 */
	public void adjustTimestamp(long desiredTimestamp, CommitTreeNode node) throws StorageException {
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
	}
}
