package com.melnevo.index.merge_request.voting;

import java.io.Serializable;

/**
 * A record for a voting action on a code commit.
 */
public class VotingRecord implements Serializable {

	/**
	 * Records are stored serialized in the voting-records index; changing fields can make stored
	 * entries unreadable.
	 */
	private static final long serialVersionUID = -1L;

	private final EVotingState state;

	/**
	 * Set when the record is created, so it marks when the voting attempt finished, not when it is
	 * read back from the index.
	 */
	private final long timestamp = System.currentTimeMillis();

	private final String comment;

	private VotingRecord(EVotingState state, String comment) {
		this.state = state;
		this.comment = comment;
	}

	public EVotingState getState() {
		return state;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		return "VotingRecord{" + "timestamp=" + timestamp + ", state=" + state + ", comment='" + comment + '\'' + '}';
	}

	/* package */
	static VotingRecord successful(String comment) {
		// Only package code may create VOTED or ERROR records; outside code can only create
		// SKIPPED ones.
		return new VotingRecord(EVotingState.VOTED, comment);
	}

	/* package */
	static VotingRecord error(String comment) {
		return new VotingRecord(EVotingState.ERROR, comment);
	}

	/**
	 * Creates a record for a skipped voting action with the given comment.
	 */
	public static VotingRecord skipped(String comment) {
		return new VotingRecord(EVotingState.SKIPPED, comment);
	}

	/**
	 * A state describing the result of a voting action.
	 */
	public enum EVotingState {
		/** The result was successful */
		VOTED,
		/** The execution was skipped, i.e. an exclusion criterion applied */
		SKIPPED,
		/** The execution encountered an error. */
		ERROR
	}
}
