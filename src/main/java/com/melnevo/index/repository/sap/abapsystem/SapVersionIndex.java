package com.melnevo.index.repository.sap.abapsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A global index that stores the ABAP and Melnevo SAP-ABAP connector versions for each SAP
 * installation.
 */
@Index(name = "sap-versions", options = {
		EStorageOption.BACKUP })
public class SapVersionIndex extends StringIndex implements IGlobalIndex {

	// Prefix for each key, put before the connection ID; both prefixes must stay one character
	// long because IDs are recovered with substring(1).
	private static final String ABAP = "A";

	private static final String CONNECTOR = "C";

	public SapVersionIndex(IStore store) {
		super(store);
	}

	/** Sets the SAP versions for the specified SAP system. */
	public void setVersion(String connectionId, SapVersion version) throws StorageException {
		PairList<String, String> values = new PairList<>();
		// Each connection has two keys: for ID "sys1" they are "Asys1" and "Csys1".
		values.add(ABAP + connectionId, version.getAbapVersion());
		values.add(CONNECTOR + connectionId, version.getConnectorVersion());
		setValues(values);
	}

	/** Removes entries of connections which have been deleted. */
	public void removeDeletedSapConnections(Set<String> connectionIdsToRetain) throws StorageException {
		// Removing the one-character prefix turns "Asys1" and "Csys1" into the same ID "sys1", so
		// each system appears once.
		Set<String> storedIds = getAllKeys().stream().map(id -> id.substring(1)).collect(Collectors.toSet());
		storedIds.removeAll(connectionIdsToRetain);
		List<String> keysToRemove = new ArrayList<>();
		for (String systemId : storedIds) {
			// Both keys are deleted together so that no system keeps only one of its two versions.
			keysToRemove.add(ABAP + systemId);
			keysToRemove.add(CONNECTOR + systemId);
		}
		removeValues(keysToRemove);
	}

	/**
	 * Returns a counter with the frequency of ABAP versions (higher means more frequent). Note
	 * that the result also contains {@link SapVersion#UNKNOWN} versions.
	 */
	public CounterSet<String> getAbapVersionFrequency() throws StorageException {
		return getVersionFrequency(ABAP);
	}

	/**
	 * Returns a counter with the frequency of Melnevo SAP-ABAP connector versions (higher means
	 * more frequent). Note that the result also contains {@link SapVersion#UNKNOWN} versions.
	 */
	public CounterSet<String> getConnectorVersionFrequency() throws StorageException {
		return getVersionFrequency(CONNECTOR);
	}

	private CounterSet<String> getVersionFrequency(String prefix) throws StorageException {
		CounterSet<String> versionFrequency = new CounterSet<>();

		// Counts every stored value under the prefix, so each connection adds one to the count of
		// its version.
		for (Pair<String, String> version : getEntriesStartingWith(prefix)) {
			versionFrequency.inc(version.getSecond());
		}

		return versionFrequency;
	}
}
