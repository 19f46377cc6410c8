package com.melnevo.index.merge_request.voting;

import static org.solmerio.engine.persistence.index.schema.EStorageOption.BACKUP;
import static org.solmerio.engine.persistence.index.schema.EStorageOption.COMPRESSED;
import static org.solmerio.engine.persistence.index.schema.EStorageOption.NO_ROLLBACK;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index to store {@link VotingRecord} for every combination of a {@link CommitDescriptor}. It can be used to get the
 * last voted revision.
 */
@Index(name = VotingRecordIndex.INDEX_NAME, options = { NO_ROLLBACK, COMPRESSED, BACKUP })
public class VotingRecordIndex extends IndexBase implements IProjectIndex {

	/** Index name required for @Index annotation */
	public static final String INDEX_NAME = "voting-records";

	/**
	 * All states that are accepted for Melnevo to have successfully voted on a merge request and to be considered for
	 * skipping the voting for later merge requests. This includes the definition that ERROR is not a successful state.
	 */
	private static final Set<VotingRecord.EVotingState> SUCCESSFUL_STATES = ImmutableSet
			.of(EVotingState.VOTED, EVotingState.VOTED_POSITIVE, EVotingState.VOTED_NEGATIVE);

	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/** Sets the {@link VotingRecord} for the given {@link CommitDescriptor}. */
	@VisibleForTesting
	public void setVotingRecord(CommitDescriptor commit, VotingRecord record) throws StorageException {
		// The key is built from branch and timestamp, so a second record for the same commit
		// overwrites the first rather than adding to it.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(record));
	}

	/**
	 * Retrieves the {@link VotingRecord} for the given {@link CommitDescriptor}. If there is no record registered for
	 * this commit, it might not have been considered for voting or the voting might not have started yet.
	 */
	public Optional<VotingRecord> getVotingRecord(CommitDescriptor commit) throws StorageException {
		// A missing key yields an empty Optional here rather than an exception.
		return Optional.ofNullable(StorageUtils.deserialize(store.get(commit.toBranchTimestampKey())));
	}

	/**
	 * Whether the VotingRecord for the given commit descriptor <b>exists</b> and is marked as successful. This will
	 * return {@code false} if no record is present or not successful.
	 */
	public boolean isMarkedAsSuccessfullyVoted(CommitDescriptor commit) throws StorageException {
		// An ERROR, SKIPPED or UNVOTED record counts the same as a missing record and returns
		// false.
		return getVotingRecord(commit).map(record -> SUCCESSFUL_STATES.contains(record.getState())).orElse(false);
	}

	/**
	 * Whether the VotingRecord for the given commit descriptor <b>exists</b>, is marked as successful and its associated
	 * timestamp is at the same time or newer than the given timestamp. This will return {@code false} if no record is
	 * present.
	 * 
	 * @param commit               the commit for which the voting record should be retrieved. May not be {@code null}.
	 * @param votingEventTimestamp the timestamp that is used as a minimum value for the record's timestamp.
	 */
	public boolean isMarkedAsSuccessfullyVotedAtTimestampOrNewer(CommitDescriptor commit, long votingEventTimestamp)
			throws StorageException {
		// The comparison is inclusive: a record written at exactly votingEventTimestamp counts as
		// newer, so an event at 1000 is satisfied by a record with timestamp 1000.
		return getVotingRecord(commit)
				.map(record -> SUCCESSFUL_STATES.contains(record.getState())
						&& record.getTimestamp() >= votingEventTimestamp)
				.orElse(false);
	}

	/**
	 * Retrieves all stored {@link VotingRecord}s associated with the given branch. Does not retrieve voting records for
	 * other branches whose name merely starts with the given name.
	 * 
	 * @see CommitDescriptor#toBranchTimestampKey()
	 */
	public PairList<CommitDescriptor, VotingRecord> getAllRecordsForBranch(String branchName) throws StorageException {
		// A prefix scan also returns keys of branches whose name only starts with branchName, such
		// as "main-old" for "main"; the loop below drops those.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith(branchName);
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			CommitDescriptor commit = CommitDescriptor.fromBranchTimestampKey(value.getFirst());
			// An exact match on the decoded branch name keeps this list limited to the requested
			// branch.
			if (!commit.getBranchName().equals(branchName)) {
				continue;
			}
			results.add(commit, StorageUtils.deserialize(value.getSecond()));
		}
		return results;
	}

	/**
	 * Retrieves the newest stored {@link VotingRecord}s associated with the given branch. Does not retrieve voting
	 * records for other branches whose name merely starts with the given name.
	 * 
	 * @see CommitDescriptor#toBranchTimestampKey()
	 */
	public VotingRecord getNewestRecordForBranch(String branchName) throws StorageException {
		PairList<CommitDescriptor, VotingRecord> records = getAllRecordsForBranch(branchName);

		// With no records for the branch, a fresh UNVOTED record is returned instead of null.
		VotingRecord result = VotingRecord.unvoted();
		// The results are sorted ascending, so we only have to take the last one
		if (!records.isEmpty()) {
			// This relies on the store returning entries in ascending key order, with the
			// timestamp after the branch in the key, so the last entry is the newest commit.
			result = records.getSecond(records.size() - 1);
		}
		return result;
	}

	/**
	 * Retrieves all stored {@link VotingRecord}s present in the index in unspecified order. The order is only idempotent
	 * as long as the data is not changed.
	 */
	public PairList<CommitDescriptor, VotingRecord> getAllRecords() throws StorageException {
		// The empty prefix matches every key, so this is a full scan of the index.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith("");
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			results.add(CommitDescriptor.fromBranchTimestampKey(value.getFirst()),
					StorageUtils.deserialize(value.getSecond()));
		}
		return results;
	}

}
