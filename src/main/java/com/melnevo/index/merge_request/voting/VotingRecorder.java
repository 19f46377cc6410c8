package com.melnevo.index.merge_request.voting;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Helper class to directly write a {@link VotingRecord} for failed or successful voting operations.
 */
public class VotingRecorder {

	private final static Logger LOGGER = LogManager.getLogger();

	private final VotingRecordIndex votingRecordIndex;

	private final RepositoryLogIndex repositoryLogIndex;

	private final CommitDescriptor commit;

	private final String reason;

	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex, CommitDescriptor commit) {
		this(votingRecordIndex, repositoryLogIndex, commit, "Voted on regular code commit");
	}

	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptor commit, String reason) {
		this.votingRecordIndex = votingRecordIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.commit = commit;
		this.reason = reason;
	}

	/**
	 * Records the result for the commit passed to the constructor. The actual voting is delegated to a passed lambda
	 * and error handling and {@link VotingRecord} generation is done by this class.
	 * <p>
	 * The VotingRecorder will persist a {@link VotingRecord} for either successful or failed voting operations.
	 */
	public void record(RecordedVotingAction action) throws StorageException {
		try {
			// This lookup runs inside the try but may throw StorageException, which is not caught
			// here and goes to the caller before any vote.
			logCommitAndRevision();

			// A false result stores nothing, so the action can decline without leaving a record.
			if (vote(action)) {
				votingRecordIndex.setVotingRecord(commit, VotingRecord.successful(reason));
				LOGGER.info(LoggingUtils.INTERACTION, () -> "Successfully voted on " + commit);
			}
		} catch (VotingException e) {
			// Only ERROR records are logged as errors; SKIPPED and other states are logged at info
			// level.
			if (e.getRecord().getState() == VotingRecord.EVotingState.ERROR) {
				LOGGER.error(LoggingUtils.INTERACTION, "Could not vote on " + commit + ": " + e.getMessage(), e);
			} else {
				LOGGER.info(LoggingUtils.INTERACTION, "Voting for " + commit + " terminated with state '"
						+ e.getRecord().getState() + "' and message '" + e.getMessage() + "'");
			}

			// Whatever record the exception carries is persisted, so a skip or failure replaces
			// any earlier record for this commit.
			votingRecordIndex.setVotingRecord(commit, e.getRecord());
		}
	}

	private void logCommitAndRevision() throws StorageException {
		RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry != null) {
			LOGGER.info(LoggingUtils.INTERACTION,
					() -> "Voting on " + commit + " with revision " + repositoryLogEntry.getRevision());
		} else {
			LOGGER.info(LoggingUtils.INTERACTION, () -> "Voting on " + commit + " (Revision not available)");
		}
	}

	private static boolean vote(RecordedVotingAction action) throws VotingException {
		try {
			return action.vote();
		} catch (StorageException e) {
			// Storage failures inside the action are turned into an ERROR record instead of
			// escaping record().
			throw new VotingException.Error(e);
		}
	}

	/**
	 * A voting action which may throw a {@link StorageException} or {@link VotingException}.
	 */
	@FunctionalInterface
	public interface RecordedVotingAction {
		boolean vote() throws StorageException, VotingException;
	}

}
