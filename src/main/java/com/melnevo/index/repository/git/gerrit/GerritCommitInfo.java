package com.melnevo.index.repository.git.gerrit;

/** The commit of a Gerrit patch set, parsed from a change ref: the patch set and the hash of its commit. */
public class GerritCommitInfo extends GerritPatchSetInfo {

	/** The hash of the commit. */
	private final String commitHash;

	/** Constructor. */
	public GerritCommitInfo(String commitHash, long changeNumber, long patchSetNumber) {
		// The change and patch set numbers are kept by the superclass. toString reads them there
		// as fields.
		super(changeNumber, patchSetNumber);
		this.commitHash = commitHash;
	}

	/** Returns the hash of the commit. */
	public String getCommitHash() {
		return commitHash;
	}

	@Override
	public String toString() {
		// For example, hash "abc", change 12 and patch set 3 give
		// GerritCommitInfo{commitHash='abc', changeNumber=12, patchSetNumber=3}.
		return "GerritCommitInfo{" + "commitHash='" + commitHash + '\'' + ", changeNumber=" + changeNumber
				+ ", patchSetNumber=" + patchSetNumber + '}';
	}
}
