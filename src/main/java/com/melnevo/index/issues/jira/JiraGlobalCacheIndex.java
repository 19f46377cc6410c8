package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global store caching the issue data retrieved from Jira, separated by Jira connection configuration.
 */
@Index(name = JiraGlobalCacheIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class JiraGlobalCacheIndex extends IndexBase implements IGlobalIndex {

	public static final String INDEX_NAME = "jira-global-cache";

	/**
	 * Number of Jira configurations that have been seen so far. Used to create sequential ids for them. The value is an
	 * int.
	 */
	private static final byte[] CONFIGURATION_COUNT_KEY = {1};

	/**
	 * Jira configurations. The value is the serialized configuration, the key is built from the configuration hash:
	 *
	 * {@link #CONFIGURATION_KEY_PREFIX} | configuration hash of {@link JiraConnectionConfiguration}
	 */
	private static final byte[] CONFIGURATION_KEY_PREFIX = {2};

	/**
	 * Timestamps of the latest updates of the cached data for a particular configuration, stored as long in binary
	 * format.
	 *
	 * {@link #LAST_UPDATE_TIMESTAMP_KEY_PREFIX} | configurationId
	 */
	private static final byte[] LAST_UPDATE_TIMESTAMP_KEY_PREFIX = {3};

	/**
	 * JSON content of issues in the cache for a particular Jira configuration.
	 *
	 * {@link #ISSUE_JSON_KEY_PREFIX} | configurationId | issue key
	 */
	private static final byte[] ISSUE_JSON_KEY_PREFIX = {4};

	/**
	 * Change entries that contain the issue ids of changed issues for faster retrieval. The value is a serialized list
	 * of strings, where each entry is the key of an issue that changed with the entry.
	 *
	 * {@link #CHANGE_ENTRY_KEY_PREFIX} | configurationId | submissionTimestamp | MD5 digest of the value
	 */
	private static final byte[] CHANGE_ENTRY_KEY_PREFIX = {5};

	public JiraGlobalCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the configuration that should be used from now on for the given configuration. This will reuse a
	 * previously used equal configuration if it exists or will generate a new configuration otherwise. In case of a
	 * new configuration, Jira is queried for the missing meta information needed.
	 */
	public JiraConnectionConfiguration resolveConfiguration(JiraConnectionConfiguration configuration)
			throws StorageException, BugTrackerException {
		byte[] key = makeConfigurationKey(configuration);
		byte[] value = store.get(key);
		if (value != null) {
			return StorageUtils.deserialize(value);
		}

		// The first read runs without the lock so already known configurations avoid contention;
		// the read is repeated under the lock because another thread may have stored the same
		// configuration in between.
		Lock lock = store.obtainLock("config");
		lock.lock();
		try {
			value = store.get(key);
			if (value != null) {
				return StorageUtils.deserialize(value);
			}

			// Jira is only contacted for a configuration not seen before, and this happens before
			// an id is assigned, so a failure here leaves the counter and the stored
			// configurations unchanged.
			configuration.fillMissingDataFromJira();

			// Ids start at 1 and grow by one per new configuration, e.g. a stored count of 3 gives
			// id 4. Ids are not reused after clearing, because the counter is never lowered.
			int configurationId = 1;
			byte[] storedCount = store.get(CONFIGURATION_COUNT_KEY);
			if (storedCount != null) {
				configurationId = ByteArrayUtils.byteArrayToInt(storedCount) + 1;
			}
			configuration.setConfigurationId(configurationId);
			// The counter is written before the configuration. Both writes happen under the
			// "config" lock, so two new configurations never get the same id.
			store.put(CONFIGURATION_COUNT_KEY, ByteArrayUtils.intToByteArray(configurationId));
			store.put(key, StorageUtils.serialize(configuration));
			return configuration;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Key entries for the given connection info.
	 */
	private static byte[] makeConfigurationKey(JiraConnectionConfiguration configuration) {
		// Equal configurations must produce the same hash, because this key is how a previously
		// used configuration is found again.
		return ByteArrayUtils.concat(
				new byte[][]{CONFIGURATION_KEY_PREFIX, configuration.getConfigurationHash().getBytes()});
	}

	/** Returns all the configurations that have been registered here so far. */
	public List<JiraConnectionConfiguration> getAllConfigurations() throws StorageException {
		List<JiraConnectionConfiguration> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add(StorageUtils.deserialize(value));
			}
		};

		store.scan(CONFIGURATION_KEY_PREFIX, callback);
		// Exceptions raised inside the scan callback are collected and rethrown here, so a
		// deserialization failure reaches the caller instead of being lost.
		callback.throwCaughtException();
		return result;
	}

	/** Returns the timestamp of the latest cache update or -1 if there was none. */
	public long getLastUpdateTimestamp(int configurationId) throws StorageException {
		byte[] value = store.get(makeUpdateTimestampKey(configurationId));
		if (value == null) {
			// A value of -1 means "never updated", which callers treat as needing a full
			// retrieval.
			return -1;
		}
		return ByteArrayUtils.byteArrayToLong(value);
	}

	/** Updates the latest update timestamp. */
	public void setLastUpdateTimestamp(int configurationId, long timestamp) throws StorageException {
		store.put(makeUpdateTimestampKey(configurationId), ByteArrayUtils.longToByteArray(timestamp));
	}

	private static byte[] makeUpdateTimestampKey(int configurationId) {
		return ByteArrayUtils.concat(
				new byte[][]{LAST_UPDATE_TIMESTAMP_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId)});
	}

	/**
	 * Obtains a lock that should be used when processing the issue cache to make sure we do not add that information
	 * multiple times when multiple jobs are running at once.
	 */
	public Lock obtainCacheUpdateLock() {
		return store.obtainLock("cache-update");
	}

	/**
	 * Stores the given issue content that was retrieved at the submission timestamp. Includes storing all tickets
	 * under {@link #ISSUE_JSON_KEY_PREFIX} as well as the {@link #CHANGE_ENTRY_KEY_PREFIX} entry for fast later
	 * retrieval.
	 */
	public void updateIssueData(int configurationId, PairList<String, String> issueKeyToJson,
								long submissionTimestamp) throws StorageException {
		PairList<byte[], byte[]> keysValues =
				issueKeyToJson.map(key -> makeIssueJsonKey(configurationId, key), StringUtils::stringToBytes);

		// add change entry
		byte[] serializedChangedIds = StorageUtils.serialize(new ArrayList<>(issueKeyToJson.extractFirstList()));
		// The MD5 digest of the value makes the key distinct for different chunks stored with the
		// same configuration and millisecond timestamp, so parallel retrievers do not overwrite
		// each other's change entries. Identical lists at the same timestamp share a key, which
		// loses nothing.
		byte[] semiRandomBytes = Digester.createBinaryMD5Digest(serializedChangedIds);
		byte[] changeKey = makeIssueChangeKey(configurationId, submissionTimestamp, semiRandomBytes);
		keysValues.add(changeKey, serializedChangedIds);

		// Issue JSON and the change entry are written in one batch call, so an issue stored by
		// this call is also listed in its change entry.
		store.put(keysValues);
	}

	private static byte[] makeIssueChangeKey(int configurationId, long submissionTimestamp, byte[] uniqueSuffix) {
		return ByteArrayUtils.concat(
				new byte[][]{CHANGE_ENTRY_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
						ByteArrayUtils.longToByteArray(submissionTimestamp), uniqueSuffix});
	}

	/**
	 * Returns the ids of all issues that changed since the given old timestamp indicating the last scan.
	 */
	public List<String> getIssueIdsChangedSince(int configurationId, long lastScanTimestamp) throws StorageException {
		// A negative timestamp means there was no previous scan, so every stored issue counts as
		// changed.
		if (lastScanTimestamp < 0) {
			return getAllStoredIssueIds(configurationId);
		}
		// Change keys order by configuration id, then by timestamp bytes, so this range covers all
		// entries from lastScanTimestamp on. This holds for non-negative timestamps, whose
		// big-endian bytes sort like the numbers.
		byte[] beginKey = makeChangeEntryScanKey(configurationId, lastScanTimestamp);
		byte[] endKey = makeChangeEntryScanKey(configurationId, Long.MAX_VALUE);

		// A set is used because the same issue can appear in several change entries.
		Set<String> issueIds = new HashSet<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				issueIds.addAll(StorageUtils.deserializeStringList(value));
			}
		};

		store.scan(beginKey, endKey, callback);
		callback.throwCaughtException();
		return new ArrayList<>(issueIds);
	}

	private static byte[] makeChangeEntryScanKey(int configurationId, long timestamp) {
		return ByteArrayUtils.concat(new byte[][]{CHANGE_ENTRY_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
				ByteArrayUtils.longToByteArray(timestamp)});
	}

	/**
	 * Returns all keys of issues currently stored.
	 */
	public List<String> getAllStoredIssueIds(int configurationId) throws StorageException {
		List<String> issueIds = new ArrayList<>();

		byte[] prefix = makePartialIssueJsonKey(configurationId);
		store.scanKeys(prefix, (key, unused) -> issueIds
				.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length))));
		return issueIds;
	}

	/**
	 * Retrieve the JSON content for all issue keys that are part of the list.
	 */
	public List<String> getIssueJsonContent(int configurationId, List<String> issueIds) throws StorageException {
		// The returned list matches issueIds in order.
		List<byte[]> values = store.get(CollectionUtils.map(issueIds, id -> makeIssueJsonKey(configurationId, id)));
		return CollectionUtils.map(values, StringUtils::bytesToString);
	}

	/**
	 * The common part of a key used to access entries of different issues of the same configuration.
	 */
	private static byte[] makePartialIssueJsonKey(int configurationId) {
		return ByteArrayUtils
				.concat(new byte[][]{ISSUE_JSON_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId)});
	}

	/**
	 * Key entry for the given issue key.
	 */
	private static byte[] makeIssueJsonKey(int configurationId, String issueId) {
		return ByteArrayUtils.concat(new byte[][]{ISSUE_JSON_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
				StringUtils.stringToBytes(issueId)});
	}

	/** Clears out all information for the given configuration. */
	public void clearForConfigurationId(int configurationId) throws StorageException {
		byte[] configurationIdBytes = ByteArrayUtils.intToByteArray(configurationId);
		// The prefix ends with the full 4 byte id, so clearing id 1 does not touch entries of
		// other ids.
		store.removeByPrefix(
				ByteArrayUtils.concat(new byte[][]{LAST_UPDATE_TIMESTAMP_KEY_PREFIX, configurationIdBytes}));
		store.removeByPrefix(ByteArrayUtils.concat(new byte[][]{ISSUE_JSON_KEY_PREFIX, configurationIdBytes}));
		store.removeByPrefix(ByteArrayUtils.concat(new byte[][]{CHANGE_ENTRY_KEY_PREFIX, configurationIdBytes}));

		// The configuration key is built from the hash rather than the id, so the stored
		// configurations have to be scanned to find the one with this id.
		for (JiraConnectionConfiguration configuration : getAllConfigurations()) {
			if (configuration.getConfigurationId() == configurationId) {
				store.remove(makeConfigurationKey(configuration));
			}
		}
	}

}
