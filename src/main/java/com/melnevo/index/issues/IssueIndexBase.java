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
 * Index that stores issues managed in an external bug tracking or requirements management system.
 *
 * Internally issues are identified by an internal ID. This ID is constructed by combining the connector ID of the
 * originating issue tracker or requirements management tool (as specified in the connector settings in the project
 * configuration) with the ID of the respective issue in that tool.
 */
public abstract class IssueIndexBase<T extends MelnevoIssue> extends IndexBase implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefix for keys for last-change timestamps
	 */
	private static final String LAST_CHANGE_TIMESTAMP_KEY_PREFIX = "###last-change-timestamp-key###";

	/** Key for the list of connector ids */
	private static final String CONNECTOR_IDS_KEY = "###connector-ids###";

	private final SerializationBasedValueIndex<T> delegate;

	/** Constructor */
	protected IssueIndexBase(IStore store) {
		super(store);
		// The delegate hides both its own hidden keys and this index's bookkeeping keys, so
		// connector lists and last-change timestamps never show up as issues in key or entry
		// listings.
		this.delegate = new SerializationBasedValueIndex<T>(store) {
			@Override
			protected boolean isHiddenKey(String key) {
				// Calls the outer instance's isHiddenKey, so subclass overrides of it also apply
				// to the delegate.
				return super.isHiddenKey(key) || IssueIndexBase.this.isHiddenKey(key);
			}
		};
	}

	/** Returns the issue or <code>null</code> if not found. */
	public @Nullable T getIssue(@NonNull MelnevoIssueId id) throws StorageException {
		CCSMAssert.isNotNull(id, () -> String.format("Expected \"%s\" to be not null", "id"));
		return getIssueForInternalId(id.getInternalId());
	}

	/** Returns the issue identified via its internal id or <code>null</code> if not found. */
	public @Nullable T getIssueForInternalId(@NonNull String internalId) throws StorageException {
		return delegate.getValue(internalId);
	}

	/**
	 * Provides a list consisting of issues matching each given issue ID in the same order. Entries are
	 * <code>null</code> if no issue for the given id is found
	 */
	public @NonNull List<@Nullable T> getIssues(@NonNull Collection<@NonNull MelnevoIssueId> ids)
			throws StorageException {
		CCSMAssert.isNotNull(ids, () -> String.format("Expected \"%s\" to be not null", "ids"));
		return getIssuesForInternalIds(toInternalIds(ids, Collectors.toList()));
	}

	/**
	 * Provides a list consisting of issues matching each given internal id in the same order. Entries are
	 * <code>null</code> if no issue for the given id is found
	 */
	public @NonNull List<@Nullable T> getIssuesForInternalIds(@NonNull Collection<@NonNull String> internalIds)
			throws StorageException {
		CCSMAssert.isNotNull(internalIds, () -> String.format("Expected \"%s\" to be not null", "internalIds"));

		if (internalIds instanceof List) {
			delegate.getValues((List<String>) internalIds);
		}
		// we might need a mutable list in SerializationBasedValueIndex.getValues
		return delegate.getValues(new ArrayList<String>(internalIds));
	}

	/**
	 * Returns all issues with the given external id, for any connector known to this index.
	 */
	public @NonNull List<@NonNull T> getIssuesForExternalId(@NonNull String externalId) throws StorageException {
		return getIssuesForInternalOrExternalId(externalId, false);
	}

	/**
	 * Looks up the issues for the given id, which is treated as internal id if it is a valid one and as external id
	 * otherwise. Uses {@link #getPossibleIds(String, boolean)} to determine the candidate ids.
	 */
	public @NonNull List<@NonNull T> getIssuesForInternalOrExternalId(@NonNull String internalOrExternalId,
			boolean internalIdExpected) throws StorageException {
		List<MelnevoIssueId> possibleIds = getPossibleIds(internalOrExternalId, internalIdExpected);
		// Ids that no connector holds yield null entries from getIssues; they are dropped, so the
		// result may be shorter than the candidate list or empty.
		return getIssues(possibleIds).stream()
				// remove null entries
				.filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Resolves the given id to the possible issue ids. A valid internal id is returned as is, otherwise the id is
	 * combined with every connector id known to this index. Logs a warning if an internal id was expected but not
	 * given.
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getPossibleIds(String internalOrExternalId, boolean internalIdExpected)
			throws StorageException {
		// A valid internal id is used unchanged and is never combined with connector ids, so an
		// external id that happens to look like an internal one is looked up only as that internal
		// id.
		if (MelnevoIssueId.isValidInternalId(internalOrExternalId)) {
			// nothing to do - already an issue ID
			return List.of(MelnevoIssueId.fromInternalId(internalOrExternalId));
		}
		if (internalIdExpected) {
			// we are expecting an internal ID, but we don't have one and thus need to warn.
			LOGGER.warn(
					"Services should be migrated to use the new issueId format. {}",
					"The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".");
		}
		// We don't know which connector imported the issue, so every known connector ID is combined with the given
		// ID. This may yield multiple matching IDs.
		return getAllConnectorIds().stream()
				.map(connectorId -> new MelnevoIssueId(connectorId, internalOrExternalId))
				.collect(Collectors.toList());
	}

	/** Writes the given issue. */
	public void setIssue(@NonNull T issue) throws StorageException {
		CCSMAssert.isNotNull(issue, () -> String.format("Expected \"%s\" to be not null", "issue"));
		// The issue is written before its connector is registered; if registration fails, the
		// issue is stored but lookups by external id will not find it.
		delegate.setValue(issue.getIdAsString(), issue);
		addConnectorId(issue.getId().getConnectorId());
	}

	/** Writes the given issues. */
	public void setIssues(@NonNull Collection<@NonNull T> issues) throws StorageException {
		CCSMAssert.isNotNull(issues, () -> String.format("Expected \"%s\" to be not null", "issues"));
		delegate.setValues(issues.stream().map(issue -> new Pair<>(issue.getIdAsString(), issue))
				.collect(PairList.toPairList()));
		// A set is used so each distinct connector is registered once, since every registration
		// takes the store lock and rewrites the connector list.
		Set<String> connectorIds  = issues.stream()
				.map(MelnevoIssue::getId)
				.map(MelnevoIssueId::getConnectorId)
				.collect(Collectors.toSet());
		for (String connectorId : connectorIds) {
			addConnectorId(connectorId);
		}
	}

	/** Returns a list of all issues in the index. */
	public @NonNull List<@NonNull T> getAllIssues() throws StorageException {
		// Hidden keys are filtered by the delegate, so bookkeeping entries are not returned as
		// issues.
		return delegate.getAllEntries().extractSecondList();
	}

	/** Returns all keys stored in this index. */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeys() throws StorageException {
		List<String> allKeys = delegate.getAllKeys();
		return toMelnevoIssueIds(allKeys, Collectors.toList());
	}

	/** Returns all keys stored in this index as String. */
	public @NonNull List<@NonNull String> getAllKeysAsString() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Returns all keys associated with the given connector */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeysForConnector(@NonNull String connectorId)
			throws StorageException {
		return getAllKeysStartingWith(connectorId, null);
	}

	/**
	 * Retrieves all keys associated with the given connector and whose key starts with the given prefix. If the prefix
	 * is null or empty, all keys of the connector are returned.
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeysStartingWith(@NonNull String connectorId,
			@Nullable String issuePrefix) throws StorageException {
		CCSMAssert.isNotEmpty(connectorId, () -> String.format("Expected \"%s\" to be not empty", "connectorId"));
		// A null prefix becomes empty, so the search prefix is just the internal-id form of the
		// connector and matches every key of that connector.
		issuePrefix = StringUtils.emptyIfNull(issuePrefix);
		return toMelnevoIssueIds(
				delegate.getKeysStartingWith(MelnevoIssueId.computeInternalId(connectorId, issuePrefix)),
				Collectors.toList());
	}

	/** Adds the given connectorId to the CONNECTOR_IDS_KEY. */
	private void addConnectorId(String connectorId) throws StorageException {
		// Read, check and write run under one store lock, so concurrent writers for different
		// connectors do not overwrite each other's additions to the list.
		store.performWithLock(() -> {
			List<String> actualConnectors = getAllConnectorIds();
			// Already known connectors cause no write, so repeated issue writes do not rewrite the
			// list each time.
			if (actualConnectors.contains(connectorId)) {
				return;
			}
			ArrayList<String> newConnectors = CollectionUtils.unionList(actualConnectors, List.of(connectorId));
			store.putWithString(CONNECTOR_IDS_KEY, StorageUtils.serialize(newConnectors));
		});
	}

	/** Returns all connectors ids which are known to this index. */
	public @NonNull List<@NonNull String> getAllConnectorIds() throws StorageException {
		// Before any connector is stored the key is absent, so an empty list is returned instead
		// of null.
		return CollectionUtils.emptyIfNull(
				StorageUtils.deserializeStringList(store.getWithString(CONNECTOR_IDS_KEY)));
	}

	/** Filters out hidden keys */
	public List<String> removeHidden(Collection<String> input) {
		return delegate.removeHidden(input);
	}

	/** Override to add further hidden keys. */
	protected boolean isHiddenKey(String key) {
		// Subclasses overriding this should call super so these two bookkeeping keys stay hidden.
		return key.startsWith(LAST_CHANGE_TIMESTAMP_KEY_PREFIX) || CONNECTOR_IDS_KEY.equals(key);
	}

	/** Provides the last-change timestamp for the given connector id. */
	public @NonNull OptionalLong getLastChange(@NonNull String connectorId) throws StorageException {
		CCSMAssert.isNotNull(connectorId, () -> String.format("Expected \"%s\" to be not null", "connectorId"));
		String key = getLastChangeTimestampKey(connectorId);
		byte[] value = store.getWithString(key);
		// No stored timestamp yields an empty result, never zero, so callers can tell "never
		// synchronized" apart from a real value.
		if (value == null) {
			return OptionalLong.empty();
		}
		long millis = ByteArrayUtils.byteArrayToLong(value);
		return OptionalLong.of(millis);
	}

	/** Sets the last-change timestamp for the given connector id */
	public void setLastChange(@NonNull String connectorId, @Nullable Long lastChange) throws StorageException {
		CCSMAssert.isNotNull(connectorId, () -> String.format("Expected \"%s\" to be not null", "connectorId"));

		String key = getLastChangeTimestampKey(connectorId);
		// Passing null removes the timestamp, which makes the next getLastChange return empty.
		if (lastChange == null) {
			store.removeWithString(key);
		} else {
			byte[] value = ByteArrayUtils.longToByteArray(lastChange);
			store.putWithString(key, value);
		}
	}

	/**
	 * Returns only those keys from the given set of keys that are already contained in this index.
	 */
	public Set<MelnevoIssueId> getContainedKeys(Collection<MelnevoIssueId> issueIds) throws StorageException {
		Set<String> containedKeys = delegate.getContainedKeys(toInternalIds(issueIds, Collectors.toList()));
		return toMelnevoIssueIds(containedKeys, Collectors.toSet());
	}

	/**
	 * Removes each key specified from the index. If a key is not present in the index, it will be ignored.
	 */
	public void removeIssues(Collection<MelnevoIssueId> keys) throws StorageException {
		delegate.removeValues(toInternalIds(keys, Collectors.toList()));
	}

	private static <T extends Collection<String>> T toInternalIds(Collection<MelnevoIssueId> issueIds, Collector<String, ?, T> collector) {
		return issueIds.stream()
				.map(MelnevoIssueId::getInternalId)
				.collect(collector);
	}

	private static <T extends Collection<MelnevoIssueId>> T toMelnevoIssueIds(Collection<String> internalIds, Collector<MelnevoIssueId, ?, T> collector) {
		return internalIds.stream()
				.map(MelnevoIssueId::fromInternalId)
				.collect(collector);
	}

	private static String getLastChangeTimestampKey(String connectorId) {
		// Keys are the hidden prefix followed by the raw connector id, so each connector has
		// exactly one timestamp entry.
		return LAST_CHANGE_TIMESTAMP_KEY_PREFIX + connectorId;
	}
}
