package com.melnevo.index.merge_request.voting;

import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Takes care of marking a commit with the given action done to vote on the commit. This marking is made using a
 * {@link VotingRecord} in the {@link VotingRecordIndex}.
 */
public class VotingRecorder {

	private static final Logger LOGGER = LogManager.getLogger();
	private final VotingRecordIndex votingRecordIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final CommitDescriptor commit;
	private final String reason;

	/** Constructor. */
	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptor commit) {
		this(votingRecordIndex, repositoryLogIndex, commit, "Voted on regular code commit");
	}

	/** Constructor. */
	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptor commit, String reason) {
		this.votingRecordIndex = votingRecordIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.commit = commit;
		this.reason = reason;
	}

	/**
	 * Votes on the commit with the given action, and records the outcome via
	 * {@link VotingRecordIndex#setVotingRecord(CommitDescriptor, VotingRecord)}.
	 */
	public void record(RecordedVotingAction action) throws StorageException {
		try {
			// Logging happens before voting, so the attempt shows in the log even if the vote then
			// fails.
			logCommitAndRevision();
			// A false result from the action leaves the index untouched, so any earlier record for
			// the commit stays.
			if (vote(action)) {
				votingRecordIndex.setVotingRecord(commit, VotingRecord.successful(reason));
				LOGGER.info(CommitVotingTriggerBase.MARKER, () -> "Successfully voted on " + commit);
			}
		} catch (VotingException e) {
			// Only the error state is logged as an error; other outcomes reported through the
			// exception, such as skipping, are logged as info.
			if (e.getRecord().getState() == VotingRecord.EVotingState.ERROR) {
				LOGGER.error(CommitVotingTriggerBase.MARKER, "Could not vote on " + commit + ": " + e.getMessage(), e);
			} else {
				LOGGER.info(CommitVotingTriggerBase.MARKER, "Voting for " + commit + " terminated with state '"
						+ e.getRecord().getState() + "' and message '" + e.getMessage() + "'", e);
			}
			// The record carried by the exception is stored whatever its state, so failures and
			// skips are remembered just like successes.
			votingRecordIndex.setVotingRecord(commit, e.getRecord());
		}
	}

	/** Logs the commit and revision that we are about to vote on. */
	private void logCommitAndRevision() throws StorageException {
		RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		// The log entry may be absent, for example when the commit is not in the repository log
		// index, so the revision is reported as not available.
		if (repositoryLogEntry != null) {
			LOGGER.info(CommitVotingTriggerBase.MARKER,
					() -> "Voting on " + commit + " with revision " + repositoryLogEntry.getRevision());
		} else {
			LOGGER.info(CommitVotingTriggerBase.MARKER, () -> "Voting on " + commit + " (Revision not available)");
		}
	}

	/** Do the actual voting action, while gracefully handling {@link StorageException}. */
	private static boolean vote(RecordedVotingAction action) throws VotingException {
		try {
			return action.vote();
		} catch (StorageException e) {
			// Storage failures inside the action become error votes and are recorded, instead of
			// escaping record; storage failures while recording are still thrown.
			throw new VotingException.Error(e);
		}
	}

	/** Functional interface that encapsulates the actual voting action. */
	@FunctionalInterface
	public interface RecordedVotingAction {
		/**
		 * Performs the vote. Returns {@code true} if the vote should be recorded as successful, {@code false} if nothing
		 * is to be recorded.
		 */
		boolean vote() throws StorageException, VotingException;
	}
}
