package com.melnevo.index.merge_request.voting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A record representing the result of a voting action at a merge request to Melnevo. */
@ExportToTypeScript
public class VotingRecord implements Serializable {

	/**
	 * The value -1 is fixed so that records already serialized into the voting index stay
	 * readable; changing it makes older stored records fail to deserialize.
	 */
	private static final long serialVersionUID = -1L;

	/** The current timestamp when this record was created. */
	@JsonProperty("timestamp")
	public final long timestamp = System.currentTimeMillis();

	/** The state in which Melnevo was when this record was created. */
	@JsonProperty("state")
	public final EVotingState state;

	/** The comment which explains the state of Melnevo. This might be an error message. */
	@JsonProperty("comment")
	public final String comment;

	/**
	 * Private so that records are only built through the factory methods below, each of which
	 * fixes which states go with which comment.
	 */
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
		// Intended for logging; the comment is quoted so that an empty or whitespace comment stays
		// visible.
		return "VotingRecord{" + "timestamp=" + timestamp + ", state=" + state + ", comment='" + comment + '\'' + '}';
	}

	/** Factory method for a new {@link VotingRecord} for a successful voting action. */
	static VotingRecord successful(EVotingState state, String comment) {
		// The state is not checked here, so a caller could pass ERROR or UNVOTED; the recorder
		// only calls this with VOTED, VOTED_POSITIVE or VOTED_NEGATIVE.
		return new VotingRecord(state, comment);
	}

	/** Factory method for a new {@link VotingRecord} for a failed voting action. */
	static VotingRecord error(String comment) {
		return new VotingRecord(EVotingState.ERROR, comment);
	}

	/** Factory method for a new {@link VotingRecord} for a voting action that was skipped. */
	public static VotingRecord skipped(String comment) {
		return new VotingRecord(EVotingState.SKIPPED, comment);
	}

	/** Factory method for a new {@link VotingRecord} for a commit that Melnevo has not yet voted on. */
	public static VotingRecord unvoted() {
		// Used as the placeholder when a branch has no stored records, so its timestamp is the
		// time of the query rather than a real voting time.
		return new VotingRecord(EVotingState.UNVOTED, "Melnevo has not yet voted.");
	}

	/** State in which Melnevo was at the timestamp this record was created. */
	@ExportToTypeScript
	public enum EVotingState {
		/**
		 * Voting was successful. The state of the vote is not known.
		 */
		VOTED,
		/**
		 * There were no relevant changes between the created merge request and the last merge request for which the
		 * voting was performed.
		 */
		SKIPPED,
		/**
		 * Voting was not possible due to an error or configuration problem.
		 */
		ERROR,
		/**
		 * Voting was successful and marked the merge request as positive.
		 */
		VOTED_POSITIVE,
		/**
		 * Voting was successful and marked the merge request as negative.
		 */
		VOTED_NEGATIVE,
		/**
		 * Melnevo has not yet voted.
		 */
		UNVOTED
	}

}
