/*
 * Runs one voting action for a fixed commit and stores its outcome in the voting record index. It
 * first logs the commit with its revision from the repository log index, then calls the action; a
 * storage failure inside the action is turned into a voting error. A normal return of one of the
 * three voted states is written as a successful record with a composed comment. A voting exception
 * is logged (as an error only for the ERROR state) and its own record is stored instead.
 */
package com.melnevo.index.merge_request.voting;

import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Records in the {@link VotingRecordIndex} whether the voting for a given {@link CommitDescriptor} was successful and
 * what the current revision of the commit is.
 */
public class VotingRecorder {

	/** The logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	private final VotingRecordIndex votingRecordIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final CommitDescriptor commit;
	/**
	 * Appended to the stored comment only for states other than the three voted ones.
	 */
	private final String reason;

	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptor commit) {
		this(votingRecordIndex, repositoryLogIndex, commit,
				"Voted on regular code commit");
	}

	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptor commit, String reason) {
		this.votingRecordIndex = votingRecordIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.commit = commit;
		this.reason = reason;
	}

	/**
	 * Calls the given voting method, handles errors during voting and records the result in the
	 * {@link VotingRecordIndex}.
	 * 
	 * @throws StorageException
	 *             if reading from or writing to the indexes fails.
	 */
	public void record(RecordedVotingAction action) throws StorageException {
		try {
			logCommitAndRevision();
			// Storage failures from the action arrive here as VotingException, so they get
			// recorded; storage failures from logging or from writing the record still propagate
			// to the caller.
			EVotingState state = vote(action);

			if (state == EVotingState.VOTED || state == EVotingState.VOTED_NEGATIVE
					|| state == EVotingState.VOTED_POSITIVE) {
				// The comment is built from the revision, e.g. VOTED_POSITIVE gives "Voted on code
				// commit <revision>. The vote is positive due to no findings being present."
				votingRecordIndex.setVotingRecord(commit, VotingRecord.successful(state, getVotingComment(state)));
				LOGGER.info(LoggingUtils.INTERACTION, () -> "Successfully voted on " + commit);
			}
		} catch (VotingException e) {
			if (e.getRecord().getState() == EVotingState.ERROR) {
				LOGGER.error(LoggingUtils.INTERACTION, "Could not vote on " + commit + ": " + e.getMessage(), e);
			} else {
				LOGGER.info(LoggingUtils.INTERACTION, "Voting for " + commit + " terminated with state '"
						+ e.getRecord().getState() + "' and message '" + e.getMessage() + "'");
			}
			// Stored under the same branch/timestamp key as a successful vote, so it replaces any
			// earlier record for this commit.
			votingRecordIndex.setVotingRecord(commit, e.getRecord());
		}
	}

	private String getVotingComment(EVotingState state) throws StorageException {
		String comment = "Voted on code commit " + getRevision();
		switch (state) {
		case VOTED:
			comment += ". The vote is not marked as negative or positive.";
			break;
		case VOTED_POSITIVE:
			comment += ". The vote is positive due to no findings being present.";
			break;
		case VOTED_NEGATIVE:
			comment += ". The vote is negative due to findings being present.";
			break;
		default:
			comment += ". " + reason;
			break;
		}
		return comment;
	}

	private String getRevision() throws StorageException {
		RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		// A commit missing from the repository log still yields a comment, with the commit text
		// standing in for the revision.
		if (repositoryLogEntry != null) {
			return repositoryLogEntry.getRevision();
		}
		return commit + " (Revision not available)";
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

	/**
	 * Only StorageException is converted; VotingException thrown by the action passes through
	 * unchanged.
	 */
	private static EVotingState vote(RecordedVotingAction action) throws VotingException {
		try {
			return action.vote();
		} catch (StorageException e) {
			throw new VotingException.Error(e);
		}
	}

	/** Describes a voting action within a {@link VotingRecorder}. */
	@FunctionalInterface
	public interface RecordedVotingAction {

		/** Performs a single voting action. */
		EVotingState vote() throws StorageException, VotingException;
	}

}
