package com.melnevo.index.issues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indexes storing issues.
 */
public abstract class IssueIndexBase<T extends MelnevoIssue> extends IndexBase implements IProjectIndex {

	/** Name of last change timestamp key. */
	private static final String LAST_CHANGE_TIMESTAMP_KEY_PREFIX = "###last-change-timestamp-key###";

	/**
	 * Single key holding the serialized list of all connector IDs that issues were stored for.
	 */
	private static final String CONNECTOR_IDS_KEY = "###connector-ids###";

	private static final Logger LOGGER = LogManager.getLogger();

	private final SerializationBasedValueIndex<T> delegate;

	/** Constructor. */
	protected IssueIndexBase(IStore store) {
		super(store);
		this.delegate = new SerializationBasedValueIndex<T>(store) {

			@Override
			protected boolean isHiddenKey(String key) {
				// Combines the delegate's own hidden keys with this index's bookkeeping keys, so
				// subclasses overriding isHiddenKey also affect the delegate's key listings.
				return super.isHiddenKey(key) || IssueIndexBase.this.isHiddenKey(key);
			}
		};
	}

	/**
	 * @param id Access key. Cannot be <code>null</code>.
	 * @return The issue with the given id of <code>null</code> if there is no such issue.
	 */
	public @Nullable T getIssue(@NonNull MelnevoIssueId id) throws StorageException {
		CCSMAssert.isNotNull(id, () -> String.format("Expected \"%s\" to be not null", "id"));

		return getIssueForInternalId(id.getInternalId());
	}

	/**
	 * @param internalId Access key. Cannot be <code>null</code>.
	 * @return The issue with the given id of <code>null</code> if there is no such issue.
	 */
	public @Nullable T getIssueForInternalId(@NonNull String internalId) throws StorageException {
		return delegate.getValue(internalId);
	}

	/** 
	 * @param ids List of access keys. Cannot be <code>null</code>. 
	 * @return List of issues corresponding to the given ids or <code>null</code>. The order complies with
	 *         that of <code>ids</code>.
	 */
	public @NonNull List<@Nullable T> getIssues(@NonNull Collection<@NonNull MelnevoIssueId> ids)
			throws StorageException {
		CCSMAssert.isNotNull(ids, () -> String.format("Expected \"%s\" to be not null", "ids"));

		return getIssuesForInternalIds(toInternalIds(ids, Collectors.toList()));
	}

	/** 
	 * @param internalIds List of access keys. Cannot be <code>null</code>. 
	 * @return List of issues corresponding to the given ids or <code>null</code>. The order complies with
	 *         that of <code>ids</code>.
	 */
	public @NonNull List<@Nullable T> getIssuesForInternalIds(@NonNull Collection<@NonNull String> internalIds)
			throws StorageException {
		CCSMAssert.isNotNull(internalIds, () -> String.format("Expected \"%s\" to be not null", "internalIds"));
		// The result of this call is discarded; the list returned below is always built from a
		// copy, which keeps the order of a List input.
		if (internalIds instanceof List<?>) {
			delegate.getValues((List<String>) internalIds);
		}
		return delegate.getValues(new ArrayList<>(internalIds));
	}

	/**
	 * @param externalId External issue id. Cannot be <code>null</code>.
	 * @return List of issues corresponding to the given external id.
	 */
	public @NonNull List<@NonNull T> getIssuesForExternalId(@NonNull String externalId) throws StorageException {
		return getIssuesForInternalOrExternalId(externalId, false);
	}

	/**
	 * Fetches the {@link MelnevoIssueId}s associated with the given id,
	 * and then returns all non-null associated issues. Filters out null issues.
	 */
	public @NonNull List<@NonNull T> getIssuesForInternalOrExternalId(@NonNull String internalOrExternalId,
			boolean internalIdExpected)
			throws StorageException {
		List<MelnevoIssueId> possibleIds = getPossibleIds(internalOrExternalId, internalIdExpected);
		// Candidates not stored in the index come back as null and are removed, so the result may
		// be empty.
		return getIssues(possibleIds).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Returns a list of all {@link MelnevoIssueId}s for the given internal or
	 * external id. This is usually just one element, but we currently still support
	 * non-canonical ids.
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getPossibleIds(String internalOrExternalId,
			boolean internalIdExpected) throws StorageException {
		// A canonical internal ID maps to exactly one issue ID. Anything else is tried against
		// every connector ever seen, so "TS-123" with connectors issues1 and issues2 yields two
		// candidate IDs.
		if (MelnevoIssueId.isValidInternalId(internalOrExternalId)) {
			return List.of(MelnevoIssueId.fromInternalId(internalOrExternalId));
		} else if (internalIdExpected) {
			LOGGER.warn("Services should be migrated to use the new issueId format. {}",
					"The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".");
		}

		// a non-canonical id may belong to any known connector
		return getAllConnectorIds().stream()
				.map(connectorId -> new MelnevoIssueId(connectorId, internalOrExternalId))
				.collect(Collectors.toList());
	}

	/**
	 * Stores the given issue replacing any existing issue with same key.
	 * @param issue Cannot be <code>null</code>.
	 */
	public void setIssue(@NonNull T issue) throws StorageException {
		CCSMAssert.isNotNull(issue, () -> String.format("Expected \"%s\" to be not null", "issue"));

		delegate.setValue(issue.getIdAsString(), issue);
		// Connector IDs are recorded after the value is stored, so a lookup by external ID can
		// find the issue through getPossibleIds.
		addConnectorId(issue.getId().getConnectorId());
	}

	/**
	 * Stores the given issues replacing any existing issues with same key.
	 * @param issues Cannot be <code>null</code> or have <code>null</code> entries.
	 */
	public void setIssues(@NonNull Collection<@NonNull T> issues) throws StorageException {
		CCSMAssert.isNotNull(issues, () -> String.format("Expected \"%s\" to be not null", "issues"));

		delegate.setValues(issues.stream().map(i -> new Pair<>(i.getIdAsString(), i)).collect(
				PairList.toPairList()));
		// Collected into a set so each connector is registered once, however many issues it has in
		// the batch.
		Set<String> connectorIds = issues.stream().map(MelnevoIssue::getId).map(MelnevoIssueId::getConnectorId)
				.collect(Collectors.toSet());
		for (String connectorId : connectorIds) {
			addConnectorId(connectorId);
		}
	}

	/** @return A list containing all issues of this index. */
	public @NonNull List<@NonNull T> getAllIssues() throws StorageException {
		return delegate.getAllEntries().extractSecondList();
	}

	/**
	 * Returns the IDs of all issues.
	 * 
	 * @return A list containing the unique IDs of all issues.
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeys() throws StorageException {
		List<String> allKeys = delegate.getAllKeys();
		return toMelnevoIssueIds(allKeys, Collectors.toList());
	}

	/**
	 * Returns the Strings of all keys in the index.
	 * 
	 * @return A list containing all keys in the index as String.
	 */
	public @NonNull List<@NonNull String> getAllKeysAsString() throws StorageException {
		return delegate.getAllKeys();
	}

	/**
	 * Returns the IDs of all issues of the given connector.
	 * 
	 * @param connectorId Cannot be <code>null</code> or empty.
	 * @return A list containing the unique IDs of all issues.
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeysForConnector(@NonNull String connectorId)
			throws StorageException {
		return getAllKeysStartingWith(connectorId, null);
	}

	/**
	 * Returns the IDs of all issues of the given connector starting with the given
	 * prefix.
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeysStartingWith(@NonNull String connectorId,
			@Nullable String issuePrefix) throws StorageException {
		// An empty connector ID would produce a prefix matching other connectors' keys as well.
		CCSMAssert.isNotEmpty(connectorId, () -> String.format("Expected \"%s\" to be not empty", "connectorId"));
		// A null prefix becomes empty, so the key prefix is just the connector part and matches
		// all its issues.
		issuePrefix = StringUtils.emptyIfNull(issuePrefix);

		return toMelnevoIssueIds(delegate.getKeysStartingWith(
				MelnevoIssueId.computeInternalId(connectorId, issuePrefix)),
				Collectors.toList());
	}

	/** Retrieves the value of ID set, adds the given ID to it and stores it again. */
	private void addConnectorId(String connectorId) throws StorageException {
		// The read-modify-write of the connector list runs under the store lock; otherwise
		// concurrent writers could drop each other's additions.
		store.performWithLock(() -> {
			List<String> actualConnectors = getAllConnectorIds();
			// The list is never rewritten when the ID is already present, so repeated setIssue
			// calls cost only a read.
			if (actualConnectors.contains(connectorId)) {
				return;
			}
			ArrayList<String> newConnectors = CollectionUtils.unionList(actualConnectors, List.of(connectorId));
			store.putWithString(CONNECTOR_IDS_KEY, StorageUtils.serialize(newConnectors));
		});
	}

	/**
	 * Returns all connector IDs that issues have been added for in the past.
	 */
	public @NonNull List<@NonNull String> getAllConnectorIds() throws StorageException {
		// A missing key means no issue was ever stored, which yields an empty list instead of
		// null.
		return CollectionUtils
				.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(CONNECTOR_IDS_KEY)));
	}

	/**
	 * @param input Key set.
	 * @return All keys except for "hidden" keys.
	 */
	public List<String> removeHidden(Collection<String> input) {
		return delegate.removeHidden(input);
	}

	/**
	 * Returns if the given key is hidden and shall not be displayed as issue ID.
	 * This base class hides the {@link #LAST_CHANGE_TIMESTAMP_KEY_PREFIX} keys and
	 * the {@link #CONNECTOR_IDS_KEY} key.
	 */
	protected boolean isHiddenKey(String key) {
		// These bookkeeping keys share the store with issue keys and must never be read as issue
		// IDs.
		return key.startsWith(LAST_CHANGE_TIMESTAMP_KEY_PREFIX) || CONNECTOR_IDS_KEY.equals(key);
	}

	/**
	 * @param connectorId ID of the synchronized issue tracker. Cannot be <code>null</code>.
	 * @return The time stamp (millis) of the last issue update of
	 *         the associated connector or an empty optional if value is not set.
	 */
	public @NonNull OptionalLong getLastChange(@NonNull String connectorId) throws StorageException {
		CCSMAssert.isNotNull(connectorId, () -> String.format("Expected \"%s\" to be not null", "connectorId"));
		String key = getLastChangeTimestampKey(connectorId);
		byte[] value = store.getWithString(key);
		if (value == null) {
			return OptionalLong.empty();
		}
		// Stored as the raw bytes of a long by setLastChange; any other byte layout under this key
		// would give a wrong value.
		long millis = ByteArrayUtils.byteArrayToLong(value);
		return OptionalLong.of(millis);
	}

	/**
	 * Sets the time stamp (millis) of the last issue update or resets it on the given timestamp
	 * is <code>null</code>.
	 * 
	 * @param connectorId ID of the synchronized issue tracker. Cannot be <code>null</code>.
	 */
	public void setLastChange(@NonNull String connectorId, @Nullable Long lastChange) throws StorageException {
		CCSMAssert.isNotNull(connectorId, () -> String.format("Expected \"%s\" to be not null", "connectorId"));
		String key = getLastChangeTimestampKey(connectorId);
		// Null removes the key, so getLastChange then reports an empty optional rather than zero.
		if (lastChange == null) {
			store.removeWithString(key);
		} else {
			byte[] value = ByteArrayUtils.longToByteArray(lastChange);
			store.putWithString(key, value);
		}
	}

	/**
	 * @return All keys from <code>issueIds</code> that exist in this index.
	 */
	public Set<MelnevoIssueId> getContainedKeys(Collection<MelnevoIssueId> issueIds) throws StorageException {
		Set<String> containedKeys = delegate.getContainedKeys(toInternalIds(issueIds, Collectors.toList()));
		return toMelnevoIssueIds(containedKeys, Collectors.toSet());
	}

	/**
	 * Removes the given issue keys.
	 * 
	 * @param keys Keys of the issues to be removed.
	 */
	public void removeIssues(Collection<MelnevoIssueId> keys) throws StorageException {
		delegate.removeValues(toInternalIds(keys, Collectors.toList()));
	}

	private static <T extends Collection<String>> T toInternalIds(Collection<MelnevoIssueId> issueIds,
			Collector<String, ?, T> collector) {
		return issueIds.stream().map(MelnevoIssueId::getInternalId).collect(collector);
	}

	private static <T extends Collection<MelnevoIssueId>> T toMelnevoIssueIds(Collection<String> internalIds,
			Collector<MelnevoIssueId, ?, T> collector) {
		return internalIds.stream().map(MelnevoIssueId::fromInternalId).collect(collector);
	}

	private static String getLastChangeTimestampKey(String connectorId) {
		// One timestamp key per connector, e.g. "issues1" gets the prefix followed by "issues1";
		// isHiddenKey hides it by prefix.
		return LAST_CHANGE_TIMESTAMP_KEY_PREFIX + connectorId;
	}

}
