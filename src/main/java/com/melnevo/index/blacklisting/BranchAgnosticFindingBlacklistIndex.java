package com.melnevo.index.blacklisting;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * An index that stores blacklist infos for findings, keyed by finding id and
 * independent of branches. Entries are only replaced or removed by newer
 * updates.
 */
@Index(name = BranchAgnosticFindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.CROSS_PROJECT_MOUNTABLE })
public class BranchAgnosticFindingBlacklistIndex extends IndexBase implements IProjectIndex, IMountableStorageIndex {

	/** Index name constant */
	public static final String INDEX_NAME = "x-finding-blacklist";

	/** Constructor */
	public BranchAgnosticFindingBlacklistIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the finding blacklist info entry for the provided finding, as
	 * long as the entry is newer (or does not exist)
	 */
	public void setIfNewer(FindingBlacklistInfo blacklistInfo) throws StorageException {
		// Read and write are separate store calls; concurrent updates for the same finding are not
		// serialized here.
		FindingBlacklistInfo existingInfo = getExistingBlacklistInfo(blacklistInfo.getFindingId());

		// Only a strictly newer timestamp replaces an entry; an equal timestamp keeps the existing
		// one, so replaying the same update twice is harmless.
		if (existingInfo == null || existingInfo.getTimestamp() < blacklistInfo.getTimestamp()) {
			store.putWithString(blacklistInfo.getFindingId(), StorageUtils.serialize(blacklistInfo));
		}
	}

	/** Removes the blacklist info for the provided finding, as long as it is newer */
	public void removeIfNewer(String findingId, long timestamp) throws StorageException {
		FindingBlacklistInfo existingInfo = getExistingBlacklistInfo(findingId);

		// A missing entry is still removed unconditionally, and an entry with an equal or newer
		// timestamp survives an older removal.
		if (existingInfo == null || existingInfo.getTimestamp() < timestamp) {
			store.removeWithString(findingId);
		}
	}

	/** Fetches the existing blacklist info for the provided finding */
	public FindingBlacklistInfo getExistingBlacklistInfo(String findingId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(findingId));
	}

	/** Fetches the existing blacklist infos for the provided finding ids */
	public List<FindingBlacklistInfo> getExistingBlacklistInfos(List<String> findingIds) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(findingIds));
	}

	/** Fetches all existing blacklist info entries */
	public List<FindingBlacklistInfo> getAllExistingBlacklistInfos() throws StorageException {
		// The empty prefix matches every key, so this reads the entire index.
		return StorageUtils.deserializeValues(store.getEntriesStartingWith("").getSecondList());
	}

	@Override
	public Lock obtainStoreLock(String suffix) {
		// Lock acquisition is delegated to the underlying store, keyed by the given suffix.
		return store.obtainLock(suffix);
	}

}
