package com.melnevo.index.repository.git.gerrit;

/** The commit of a Gerrit patch set, parsed from a change ref: its hash, its branch and its patch set number. */
public class GerritCommitInformation {

	/** The hash of the commit. */
	private final String commitHash;

	/** The branch of the change, see {@link GerritUtils#getGerritBranchName(String)}. */
	private final String branchName;

	/** The number of the patch set. */
	private final int patchSetNumber;

	/** Constructor. */
	public GerritCommitInformation(String commitHash, String branchName, int patchSetNumber) {
		this.commitHash = commitHash;
		this.branchName = branchName;
		this.patchSetNumber = patchSetNumber;
	}

	/** Returns the hash of the commit. */
	public String getCommitHash() {
		return commitHash;
	}

	/** Returns the branch of the change. */
	public String getBranchName() {
		return branchName;
	}

	@Override
	public String toString() {
		return branchName + "/" + patchSetNumber + " (" + commitHash + ")";
	}
}
