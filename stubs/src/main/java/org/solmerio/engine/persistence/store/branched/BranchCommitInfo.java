// Stand-in for the host engine's org.solmerio.engine.persistence.store.branched.BranchCommitInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.branched;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Describes one commit of a branched store: its name (branch and timestamp), the name of its parent commit and
 * whether it is sealed, i.e. no longer written.
 */
public class BranchCommitInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the commit, see {@link BranchCommitInfoBasedBranchingLayerBase#createCommitName(String, long)}. */
	private final byte[] commitName;

	/** The name of the parent commit, or {@code null} for a first commit. */
	private final byte[] parentCommitName;

	/** Whether the commit may no longer be written. */
	private boolean sealed;

	/** Creates the info of an unsealed commit. */
	BranchCommitInfo(byte[] commitName, byte[] parentCommitName) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the name of the parent commit, or {@code null}. */
	public byte[] getParentCommitName() {
		return parentCommitName;
	}

	/** Returns the branch of the commit. */
	public String getBranchName() {
		return parsedName().getFirst();
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return parsedName().getSecond();
	}

	private Pair<String, Long> parsedName() {
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName);
	}

	/** Returns whether the commit is sealed. */
	boolean isSealed() {
		return sealed;
	}

	/** Sets whether the commit is sealed. */
	void setSealed(boolean sealed) {
		this.sealed = sealed;
	}
}
