package com.melnevo.index.merge_request.voting;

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
 * The {@link VotingRecordIndex} stores for each voting target (keyed by {@link CommitDescriptor}) the result of the
 * voting trigger.
 *
 * The stored {@link VotingRecord} contains the result state together with a human-readable comment.
 */
@Index(name = VotingRecordIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class VotingRecordIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "voting-records";

	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/** Sets the voting record for the given commit. */
	/* package */ void setVotingRecord(CommitDescriptor commit, VotingRecord record) throws StorageException {
		// Records are keyed by branch and timestamp, so a new record for the same commit replaces
		// the previous one.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(record));
	}

	/** Retrieves the {@link VotingRecord} for the given commit. */
	public Optional<VotingRecord> getVotingRecord(CommitDescriptor commit) throws StorageException {
		// An empty Optional means no vote was ever recorded for this commit.
		return Optional.ofNullable(StorageUtils.deserialize(store.get(commit.toBranchTimestampKey())));
	}

	/**
	 * Returns whether a voting record exists for the {@code commit} whose state is
	 * {@link VotingRecord.EVotingState#VOTED}.
	 */
	public boolean isMarkedAsSuccessfullyVoted(CommitDescriptor commit) throws StorageException {
		// Skipped and error records, like a missing record, count as not voted.
		return getVotingRecord(commit).map(record -> record.getState() == VotingRecord.EVotingState.VOTED).orElse(false);
	}

	/** Returns all voting records stored in this index. */
	public PairList<CommitDescriptor, VotingRecord> getAllRecords() throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		// An empty prefix scans the whole store; all entries are loaded into memory before
		// decoding.
		store.scan("", values::add);
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>();
		for (Pair<byte[], byte[]> value : values) {
			// Each key is turned back into a commit with the inverse of the key used when storing.
			results.add(CommitDescriptor.fromBranchTimestampKey(value.getFirst()), StorageUtils.deserialize(value.getSecond()));
		}
		return results;
	}

}
