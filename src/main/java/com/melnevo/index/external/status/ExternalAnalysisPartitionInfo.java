package com.melnevo.index.external.status;

/** The number of external analysis commits of a partition, and how many of them had errors. */
public class ExternalAnalysisPartitionInfo {

	/** The partition. */
	private final String partition;

	/** The number of commits. */
	private final int commitCount;

	/** The number of commits with errors. */
	private final int errorCount;

	/** Constructor. */
	public ExternalAnalysisPartitionInfo(String partition, int commitCount, int errorCount) {
		// Counts are stored as given; nothing checks that they are non-negative or that errorCount
		// is at most commitCount.
		this.partition = partition;
		this.commitCount = commitCount;
		this.errorCount = errorCount;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the number of commits. */
	public int getCommitCount() {
		return commitCount;
	}

	/** Returns the number of commits with errors. */
	public int getErrorCount() {
		return errorCount;
	}
}
