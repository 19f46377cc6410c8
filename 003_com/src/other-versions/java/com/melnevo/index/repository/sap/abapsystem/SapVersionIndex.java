package com.melnevo.index.repository.sap.abapsystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Index for version information of SAP components. */
@Index(name = "sap-versions", options = EStorageOption.BACKUP)
public class SapVersionIndex extends StringIndex implements IGlobalIndex {

	/**
	 * Every key is this one-character prefix followed by the connection ID, so code that strips
	 * the prefix with substring(1) relies on both prefixes staying exactly one character long.
	 */
	private static final String ABAP_VERSION_KEY_PREFIX = "A";
	private static final String CONNECTOR_VERSION_KEY_PREFIX = "C";

	/** Constructor */
	public SapVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the version for the given connection identifier. Replaces an existing
	 * version if it is present.
	 */
	public void setVersion(String connectionId, SapVersion version) throws StorageException {
		PairList<String, String> values = new PairList<>();
		// Both keys are written in one setValues call, so a stored connection normally has both an
		// ABAP and a connector entry.
		values.add(ABAP_VERSION_KEY_PREFIX + connectionId, version.getAbapVersion());
		values.add(CONNECTOR_VERSION_KEY_PREFIX + connectionId, version.getConnectorVersion());

		setValues(values);
	}

	/**
	 * Removes all entries except those for the given connection IDs.
	 */
	public void removeDeletedSapConnections(Set<String> connectionIdsToRetain) throws StorageException {
		// Stripping the first character maps both the "A" and the "C" key of a connection to the
		// same ID, so each stored connection appears once in the set.
		Set<String> storedIds = getAllKeys().stream().map(key -> key.substring(1)).collect(Collectors.toSet());
		storedIds.removeAll(connectionIdsToRetain);

		List<String> keysToRemove = new ArrayList<>();
		// Both keys are removed even if only one was stored; a connection whose ABAP key alone
		// survives would still show up in getVersionsByConnectionId.
		for (String systemId : storedIds) {
			keysToRemove.add(ABAP_VERSION_KEY_PREFIX + systemId);
			keysToRemove.add(CONNECTOR_VERSION_KEY_PREFIX + systemId);
		}
		removeValues(keysToRemove);
	}

	/**
	 * Looks up the versions of all stored connections.
	 * 
	 * @return the versions by connection ID, for every connection with a stored
	 *         ABAP version.
	 */
	public Map<String, SapVersion> getVersionsByConnectionId() throws StorageException {
		// First collect the two types of versions separately ...
		Map<String, String> abapVersionByConnectionId = getEntriesStartingWith(ABAP_VERSION_KEY_PREFIX).stream()
				.collect(Collectors.toMap(SapVersionIndex::extractConnectionId, ImmutablePair::getSecond));
		// Connector versions are only used where an ABAP version exists for the same ID; a
		// connector entry on its own is dropped from the result.
		Map<String, String> connectorVersionByConnectionId = getEntriesStartingWith(CONNECTOR_VERSION_KEY_PREFIX)
				.stream()
				.collect(Collectors.toMap(SapVersionIndex::extractConnectionId, ImmutablePair::getSecond));

		// ... then merge them based on the connection ID.
		Map<String, SapVersion> result = new HashMap<>();
		// A connection with an ABAP version but no connector entry gets a null connector version.
		abapVersionByConnectionId
				.forEach((id, abapVersion) -> result.put(id,
						new SapVersion(abapVersion, connectorVersionByConnectionId.get(id))));
		return result;
	}

	private static String extractConnectionId(Pair<String, String> storageKeyValue) {
		return storageKeyValue.getFirst().substring(1);
	}

	/** Returns the frequency of individual versions of the ABAP system. */
	public CounterSet<String> getAbapVersionFrequency() throws StorageException {
		return getVersionFrequency(ABAP_VERSION_KEY_PREFIX);
	}

	/** Returns the frequency of individual versions of the SAP connector. */
	public CounterSet<String> getConnectorVersionFrequency() throws StorageException {
		return getVersionFrequency(CONNECTOR_VERSION_KEY_PREFIX);
	}

	/**
	 * Returns the frequency of versions associated with the given key prefix.
	 */
	private CounterSet<String> getVersionFrequency(String prefix) throws StorageException {
		CounterSet<String> versionFrequency = new CounterSet<>();

		// Counts one per stored connection, e.g. three connections on versions "x", "x", "y" give
		// x=2 and y=1.
		for (Pair<String, String> version : getEntriesStartingWith(prefix)) {
			versionFrequency.inc(version.getSecond());
		}

		return versionFrequency;
	}
}
