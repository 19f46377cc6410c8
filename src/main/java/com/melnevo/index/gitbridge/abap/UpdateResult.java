package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.repository.sap.abapsystem.SapVersion;

import java.time.Instant;
import java.util.Optional;

/** The result of importing an ABAP export into the Git repository. */
public class UpdateResult {

	/** When the import's commit was made, or {@code null} if nothing was committed. */
	private final Instant commitTime;

	/** The versions of the SAP system the export came from, or {@code null} if unknown. */
	private final SapVersion sapVersion;

	/** Whether the export reported the SAP system's coverage data as outdated or missing. */
	private final boolean coverageDataOutdatedOrMissing;

	/**
	 * A null commitTime is what marks an import that committed nothing. isAnyCommitPerformed reads
	 * only that field.
	 */
	public UpdateResult(Instant commitTime, SapVersion sapVersion, boolean coverageDataOutdatedOrMissing) {
		this.commitTime = commitTime;
		this.sapVersion = sapVersion;
		this.coverageDataOutdatedOrMissing = coverageDataOutdatedOrMissing;
	}

	/** Returns the result of an import that committed nothing. */
	public static UpdateResult nothingUpdated() {
		// No commit, no SAP version, and coverage data not reported as outdated.
		return new UpdateResult(null, null, false);
	}

	/** Returns this result with the versions of the SAP system. */
	public UpdateResult withSapVersion(SapVersion version) {
		// The fields are final, so this returns a new result with the commit time and coverage
		// flag unchanged.
		return new UpdateResult(commitTime, version, coverageDataOutdatedOrMissing);
	}

	/** Returns whether the import committed anything. */
	public boolean isAnyCommitPerformed() {
		return commitTime != null;
	}

	/** Returns when the import's commit was made, if it committed. */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime);
	}

	/** Returns the versions of the SAP system, if known. */
	public Optional<SapVersion> getSapVersion() {
		return Optional.ofNullable(sapVersion);
	}

	/** Returns whether the SAP system's coverage data is outdated or missing. */
	public boolean isCoverageDataOutdatedOrMissing() {
		return coverageDataOutdatedOrMissing;
	}
}
