package com.melnevo.index.repository.git.gerrit;

import java.util.Comparator;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * POJO class for storing the changeNumber and patchSetNumber uniquely identifying a patchSet.
 */
public class GerritPatchSetInfo implements Comparable<GerritPatchSetInfo> {

	/**
	 * The change number in Gerrit
	 */
	protected final long changeNumber;

	/**
	 * The patch set number in Gerrit
	 */
	protected final long patchSetNumber;

	/**
	 * Both numbers are stored as given, with no range check.
	 */
	public GerritPatchSetInfo(long changeNumber, long patchSetNumber) {
		this.changeNumber = changeNumber;
		this.patchSetNumber = patchSetNumber;
	}

	/**
	 * Computes the complete branch name.
	 */
	public String getBranchName() {
		// The name is derived from both numbers, so two patch sets of one change get different
		// branches.
		return GerritUtils.getGerritBranchName(changeNumber, patchSetNumber);
	}

	/**
	 * Computes the complete branch name prefix.
	 */
	public String getChangeBranchNamePrefix() {
		// The prefix depends only on the change number, so it is shared by all patch sets of that
		// change.
		return GerritUtils.getGerritBranchNamePrefix(changeNumber);
	}

	public long getChangeNumber() {
		return changeNumber;
	}

	public long getPatchSetNumber() {
		return patchSetNumber;
	}

	@Override
	public String toString() {
		return "GerritPatchSetInfo{" +
				"changeNumber=" + changeNumber +
				", patchSetNumber=" + patchSetNumber +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		GerritPatchSetInfo that = (GerritPatchSetInfo) o;
		// Equality uses only the two numbers and agrees with hashCode and compareTo.
		return changeNumber == that.changeNumber && patchSetNumber == that.patchSetNumber;
	}

	@Override
	public int hashCode() {
		return Objects.hash(changeNumber, patchSetNumber);
	}

	@Override
	public int compareTo(@NonNull GerritPatchSetInfo o) {
		// Orders by change number first, then by patch set number. For example, (5,3) sorts before
		// (6,1), and (6,1) sorts before (6,2).
		return Comparator.comparing(GerritPatchSetInfo::getChangeNumber)
				.thenComparing(GerritPatchSetInfo::getPatchSetNumber)
				.compare(this, o);
	}
}
