package com.melnevo.index.external.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that tracks the processing status of external analysis commits in one place.
 * <p>
 * We keep one <b>detailed status</b> entry per commit, which contains the full history of processing steps. In
 * addition, we keep a <b>short status</b> entry per partition of the commit, which allows listing the commits of a
 * partition and counting the commits with errors.
 */
@Index(name = ExternalAnalysisStatusIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED})
public class ExternalAnalysisStatusIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	// The message in a short status is cut to this many characters, keeping per-partition entries
	// small.
	private static final int MAX_MESSAGE_LENGTH = 100;

	/** The index name. */
	public static final String INDEX_NAME = "external-analysis-status";

	/** Prefix for keys for the latest status of each partition. */
	private static final byte[] SHORT_INFO_KEY_PREFIX = {2};

	/** Prefix for keys for the detailed processing statuses. */
	private static final byte[] DETAILED_STATUS_KEY_PREFIX = {3};

	/** Constructor. */
	public ExternalAnalysisStatusIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return INDEX_NAME;
	}

	/** Returns a list of all partitions which contain at least one commit. */
	public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
		CounterSet<String> partitionCounts = new CounterSet<>();
		CounterSet<String> partitionErrorCounts = new CounterSet<>();

		store.scan(SHORT_INFO_KEY_PREFIX, (key, value) -> {
			// The partition is the text between the prefix byte and the first separator. This
			// relies on partition names never containing the separator.
			byte[] prefix = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2).get(0);
			String partition = StringUtils.bytesToString(Arrays.copyOfRange(prefix,
					SHORT_INFO_KEY_PREFIX.length, prefix.length));
			// The commit is counted before its value is decoded, so an entry that cannot be read
			// still counts toward the total but not toward errors.
			partitionCounts.inc(partition);

			try {
				ExternalAnalysisShortStatusInfo shortInfo = StorageUtils.deserialize(value);
				if (shortInfo.hasErrors()) {
					partitionErrorCounts.inc(partition);
				}
			} catch (StorageException e) {
				LOGGER.warn("Could not determine counts for external analysis partition", e);
			}
		});
		return CollectionUtils.map(partitionCounts.toMap().entrySet(),
				entry -> new ExternalAnalysisPartitionInfo(entry.getKey(), entry.getValue(),
						partitionErrorCounts.getValue(entry.getKey())));
	}

	/** Returns a {@link PairList} from commit to a status entry for all commits in the partition. */
	public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
			throws StorageException {
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();
		byte[] prefix = ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition),
				CommitDescriptor.SEPARATOR);
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Everything after the first separator is the timestamp-then-branch commit key.
				byte[] commitPart = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2).get(1);
				result.add(CommitDescriptor.fromTimestampBranchKey(commitPart),
						StorageUtils.deserialize(value));
			}
		};
		store.scan(prefix, callback);
		// Exceptions cannot leave the scan callback, so they are caught inside it and thrown again
		// here once the scan has finished.
		callback.throwCaughtException();
		return result;
	}

	/** Returns the {@link ExternalAnalysisStatusInfo} for the given commit. */
	public ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
		// Returns null when the commit has no status, assuming deserialization passes a missing
		// value through as null.
		return StorageUtils.deserialize(store.get(makeDetailedStatusKey(commit)));
	}

	/** Returns the key for the given commit's status. */
	private static byte[] makeDetailedStatusKey(CommitDescriptor commit) {
		return ByteArrayUtils.concat(DETAILED_STATUS_KEY_PREFIX, commit.toBranchTimestampKeyWithSeparator());
	}

	/** Returns the key for the given partition's status at the given commit. */
	private static byte[] makeShortInfoKey(CommitDescriptor commit, String partition) {
		return ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition),
				CommitDescriptor.SEPARATOR, commit.toTimestampBranchKey());
	}

	/** Updates the status for the given commit. */
	public void updateStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		// The old status is read first so that partitions dropped from the status also lose their
		// short info keys; otherwise those partitions would keep listing the commit.
		ExternalAnalysisStatusInfo oldStatus = getStatus(status.getCommit());
		if (oldStatus != null) {
			// remove short infos of partitions that are no longer part of the status
			Set<String> missingPartitions = CollectionUtils
					.differenceSet(oldStatus.getPartitions(), status.getPartitions());
			if (!missingPartitions.isEmpty()) {
				store.remove(CollectionUtils.map(missingPartitions, partition ->
						makeShortInfoKey(status.getCommit(), partition)));
			}
		}
		store.put(getEntriesForUpdatedStatus(status));
	}

	/** Removes the status for the given commit. */
	public void removeStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		store.remove(determineKeysToDeleteForStatus(status));
	}

	/** Determines all keys which should be deleted for the given status entry. */
	private static List<byte[]> determineKeysToDeleteForStatus(ExternalAnalysisStatusInfo status) {
		List<byte[]> keys = CollectionUtils.map(status.getPartitions(),
				partition -> makeShortInfoKey(status.getCommit(), partition));
		keys.add(makeDetailedStatusKey(status.getCommit()));
		return keys;
	}

	/** Returns all key-value pairs which should be stored in the index, given an updated status. */
	private static PairList<byte[], byte[]> getEntriesForUpdatedStatus(ExternalAnalysisStatusInfo statusInfo)
			throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		// The detailed entry and every partition's short entry are written in one put and share
		// one serialized short info.
		keysValues.add(makeDetailedStatusKey(statusInfo.getCommit()), StorageUtils.serialize(statusInfo));

		byte[] shortInfo = StorageUtils.serialize(deriveShortInfo(statusInfo));
		for (String partition : statusInfo.getPartitions()) {
			keysValues.add(makeShortInfoKey(statusInfo.getCommit(), partition), shortInfo);
		}
		return keysValues;
	}

	/** Returns the short info for the given status entry. */
	private static ExternalAnalysisShortStatusInfo deriveShortInfo(ExternalAnalysisStatusInfo status) {
		boolean hasErrors = false;
		EExternalAnalysisProcessingStatus latestStatus = null;
		for (ExternalAnalysisProcessingStepInfo step : status.getProcessingSteps()) {
			// A single failed step marks the whole commit as having errors. The latest status is
			// the status of the last step in the list.
			hasErrors = hasErrors || !step.isSuccessful();
			latestStatus = step.getStatus();
		}

		String message = StringUtils.truncateWithThreeDots(status.getMessage(), MAX_MESSAGE_LENGTH);
		return new ExternalAnalysisShortStatusInfo(hasErrors, message, latestStatus,
				status.isUpload(), status.getUploadTimestamp());
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> statusKeysToRollBack = new ArrayList<>();
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			// The range starts just after the rollback timestamp, so the commit at exactly that
			// timestamp is kept. Example: rolling back to 100 removes commits from 101 up to
			// Long.MAX_VALUE.
			byte[] beginKey = makeDetailedStatusKey(
					new CommitDescriptor(entry.getKey(), entry.getValue() + 1));
			byte[] endKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), Long.MAX_VALUE));

			store.scanKeys(beginKey, endKey, (key, value) -> statusKeysToRollBack.add(key));
		}

		List<byte[]> keysToDelete = new ArrayList<>();
		PairList<byte[], byte[]> keysToUpdate = new PairList<>();

		for (byte[] rawStatus : store.get(statusKeysToRollBack)) {
			ExternalAnalysisStatusInfo statusInfo;
			statusInfo = StorageUtils.deserialize(rawStatus);

			// Uploads are kept with their history cut back, because they stay valid; any other
			// commit's status is deleted completely.
			if (statusInfo.isUpload()) {
				// only keep the upload and storage steps, the other steps are repeated by the reanalysis
				ExternalAnalysisStatusIndexUtils.removeReanalyzableProcessingStepsFromUpload(statusInfo);
				keysToUpdate.addAll(getEntriesForUpdatedStatus(statusInfo));
			} else {
				keysToDelete.addAll(determineKeysToDeleteForStatus(statusInfo));
			}
		}

		// remove processing status information of commits that are not uploads
		store.remove(keysToDelete);

		// update status information for uploads
		store.put(keysToUpdate);
	}
}
