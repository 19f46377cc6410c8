package com.melnevo.index.merge_request.voting;

import java.io.Serializable;

/**
 * Describes the result state of the voting process for a single commit. Stored in the voting record index keyed by
 * {@link org.solmerio.engine.index.shared.CommitDescriptor}.
 */
public class VotingRecord implements Serializable {

	/**
	 * The stored form is Java-serialized into the index, so changing fields can break reading of
	 * existing records.
	 */
	private static final long serialVersionUID = -1;

	/** State of the voting at the time of {@link #timestamp}. */
	private final EVotingState state;

	/** Timestamp storing when we try to vote. */
	private final long timestamp = System.currentTimeMillis();

	/** Human readable comment. */
	private final String comment;

	/**
	 * Private so that records are only created through the successful, error and skipped
	 * factories, which fix the state.
	 */
	private VotingRecord(EVotingState state, String comment) {
		this.state = state;
		this.comment = comment;
	}

	/** Returns the state. */
	public EVotingState getState() {
		return state;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the comment. */
	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		return "VotingRecord{" + "timestamp=" + timestamp + ", state=" + state + ", comment='" + comment + '\'' + '}';
	}

	/** Records a successful voting. */
	static VotingRecord successful(String comment) {
		return new VotingRecord(EVotingState.VOTED, comment);
	}

	/** Records a voting that failed with an error. */
	static VotingRecord error(String comment) {
		return new VotingRecord(EVotingState.ERROR, comment);
	}

	/** Records a voting that was skipped. */
	static VotingRecord skipped(String comment) {
		return new VotingRecord(EVotingState.SKIPPED, comment);
	}

	/** States in the voting process. */
	public enum EVotingState {
		/** We successfully voted on the voting target. */
		VOTED,

		/** The vote has been skipped. */
		SKIPPED,

		/** We were not able to vote on the target commit. */
		ERROR
	}
}
