package com.melnevo.index.merge_request.voting;

import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index for tracking records of successful, skipped, or failed voting operations on commits.
 */
@Index(name = "voting-records", options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class VotingRecordIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "voting-records";

	/**
	 * The constructor.
	 */
	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds a voting record for the given commit. This can be used to directly modify the index.
	 * @see VotingRecorder
	 */
	@VisibleForTesting
	public void setVotingRecord(CommitDescriptor commit, VotingRecord votingRecord) throws StorageException {
		// Keyed by branch and timestamp, so a new record for the same commit replaces the old one;
		// only the latest result is kept.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(votingRecord));
	}

	/**
	 * Returns the voting record for the given commit. May return an unpresent optional.
	 */
	public Optional<VotingRecord> getVotingRecord(CommitDescriptor commitDescriptor) throws StorageException {
		// A commit with no stored record gives an empty optional rather than an exception.
		return Optional.ofNullable(StorageUtils.deserialize(store.get(commitDescriptor.toBranchTimestampKey())));
	}

	/**
	 * Retrieves the voting record for the given commit and returns true if a
	 * {@link VotingRecord.EVotingState#VOTED VotingRecord.EVotingState.VOTED} status is contained for the
	 * commit descriptor.
	 */
	public boolean isMarkedAsSuccessfullyVoted(CommitDescriptor commit) throws StorageException {
		Optional<VotingRecord> votingRecord = getVotingRecord(commit);
		// SKIPPED and ERROR records count as not voted, just like a missing record.
		return votingRecord.map(record -> record.getState() == VotingRecord.EVotingState.VOTED)
				.orElse(false);
	}

	/**
	 * Determines if the given commit descriptor has been voted at or after the given timestamp.
	 */
	public boolean isMarkedAsSuccessfullyVotedAtTimestampOrNewer(CommitDescriptor commit, long votingEventTimestamp)
			throws StorageException {
		Optional<VotingRecord> votingRecord = getVotingRecord(commit);
		// The timestamp is compared inclusively: a vote stored at exactly votingEventTimestamp
		// counts as newer.
		return votingRecord
				.map(record -> record.getState() == VotingRecord.EVotingState.VOTED
						&& record.getTimestamp() >= votingEventTimestamp)
				.orElse(false);
	}

	/**
	 * Returns all voting records associated with the given branchName.
	 */
	public PairList<CommitDescriptor, VotingRecord> getAllRecordsForBranch(String branchName) throws StorageException {
		// This prefix match also returns other branches whose names start with branchName, for
		// example "main" also matches "main-fix".
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith(branchName);
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			CommitDescriptor commit = CommitDescriptor.fromBranchTimestampKey(value.getFirst());
			// The keysAndValues list contains all records for the 
			// given branchName AND all keys with prefix branchName*
			if (!commit.getBranchName().equals(branchName)) {
				continue;
			}
			// An entry is kept only when the decoded branch name matches exactly.
			results.add(commit, StorageUtils.<VotingRecord>deserialize(value.getSecond()));
		}

		return results;
	}

	/**
	 * Returns all voting records stored within the index.
	 */
	public PairList<CommitDescriptor, VotingRecord> getAllRecords() throws StorageException {
		// An empty prefix selects every key in the store.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith("");
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			results.add(CommitDescriptor.fromBranchTimestampKey(value.getFirst()),
					StorageUtils.<VotingRecord>deserialize(value.getSecond()));
		}
		return results;
	}
}
