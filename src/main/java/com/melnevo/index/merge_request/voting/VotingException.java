package com.melnevo.index.merge_request.voting;

/**
 * Thrown when voting on a commit ends without a vote. Carries the {@link VotingRecord} that is stored for the commit,
 * whose state tells whether the voting was skipped or failed.
 */
public abstract class VotingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The record to store for the commit. */
	private final VotingRecord record;

	/** Constructor. */
	private VotingException(VotingRecord record, Throwable cause) {
		// The exception message is the record's comment.
		super(record.getComment(), cause);
		this.record = record;
	}

	/** Returns the record to store for the commit. */
	public VotingRecord getRecord() {
		return record;
	}

	/** The voting was skipped, e.g. because the commit is not relevant. */
	public static class Skipped extends VotingException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public Skipped(String message) {
			super(VotingRecord.skipped(message), null);
		}
	}

	/** The voting failed with an error. */
	public static class Error extends VotingException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public Error(String message) {
			super(VotingRecord.error(message), null);
		}

		/** Constructor. */
		public Error(String message, Throwable cause) {
			super(VotingRecord.error(message), cause);
		}

		/** Constructor. */
		public Error(Throwable cause) {
			// The record's message is the cause's message, which can be null.
			super(VotingRecord.error(cause.getMessage()), cause);
		}
	}
}
