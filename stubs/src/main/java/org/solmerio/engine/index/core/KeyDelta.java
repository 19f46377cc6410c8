// Stand-in for the host engine's org.solmerio.engine.index.core.KeyDelta (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;

/** The keys of an index that were added or changed, and those that were deleted, by an analysis step or commit. */
public class KeyDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<StorageKey> addedOrChangedKeys;
	private final Set<StorageKey> deletedKeys;

	/** Creates the delta. */
	public KeyDelta(Collection<StorageKey> addedOrChangedKeys, Collection<StorageKey> deletedKeys) {
		this.addedOrChangedKeys = new LinkedHashSet<>(addedOrChangedKeys);
		this.deletedKeys = new LinkedHashSet<>(deletedKeys);
	}

	/** Creates the delta from string keys. */
	public static KeyDelta fromStrings(Collection<String> addedOrChangedKeys, Collection<String> deletedKeys) {
		List<StorageKey> addedOrChanged = new ArrayList<>();
		for (String key : addedOrChangedKeys) {
			addedOrChanged.add(new StorageKey(key));
		}
		List<StorageKey> deleted = new ArrayList<>();
		for (String key : deletedKeys) {
			deleted.add(new StorageKey(key));
		}
		return new KeyDelta(addedOrChanged, deleted);
	}

	/** Returns the number of added, changed and deleted keys. */
	public int size() {
		return addedOrChangedKeys.size() + deletedKeys.size();
	}

	/** Returns the added or changed keys. */
	public List<StorageKey> getAddedOrChangedKeys() {
		return new ArrayList<>(addedOrChangedKeys);
	}

	/** Returns the deleted keys. */
	public List<StorageKey> getDeletedKeys() {
		return new ArrayList<>(deletedKeys);
	}

	/** Returns the added or changed keys as strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(addedOrChangedKeys);
	}

	/** Returns the deleted keys as strings. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(deletedKeys);
	}

	/** Returns the added, changed and deleted keys as strings. */
	public List<String> getAllKeysAsStrings() {
		List<String> keys = getAddedOrChangedKeysAsStrings();
		keys.addAll(getDeletedKeysAsStrings());
		return keys;
	}

	/** Splits the delta into deltas of at most the given number of keys (added/changed keys first). */
	public List<KeyDelta> split(int batchSize) {
		List<KeyDelta> batches = new ArrayList<>();
		List<StorageKey> addedOrChanged = new ArrayList<>();
		List<StorageKey> deleted = new ArrayList<>();
		for (StorageKey key : addedOrChangedKeys) {
			addedOrChanged.add(key);
			if (addedOrChanged.size() == batchSize) {
				batches.add(new KeyDelta(addedOrChanged, deleted));
				addedOrChanged = new ArrayList<>();
			}
		}
		for (StorageKey key : deletedKeys) {
			deleted.add(key);
			if (addedOrChanged.size() + deleted.size() == batchSize) {
				batches.add(new KeyDelta(addedOrChanged, deleted));
				addedOrChanged = new ArrayList<>();
				deleted = new ArrayList<>();
			}
		}
		if (!addedOrChanged.isEmpty() || !deleted.isEmpty()) {
			batches.add(new KeyDelta(addedOrChanged, deleted));
		}
		return batches;
	}

	/** Returns whether no key was added, changed or deleted. */
	public boolean isEmpty() {
		return addedOrChangedKeys.isEmpty() && deletedKeys.isEmpty();
	}

	/** Returns the delta of first applying the older and then the newer delta. */
	public static KeyDelta aggregateDeltas(KeyDelta older, KeyDelta newer) {
		Set<StorageKey> addedOrChanged = new LinkedHashSet<>(older.addedOrChangedKeys);
		Set<StorageKey> deleted = new LinkedHashSet<>(older.deletedKeys);
		addedOrChanged.removeAll(newer.deletedKeys);
		deleted.removeAll(newer.addedOrChangedKeys);
		addedOrChanged.addAll(newer.addedOrChangedKeys);
		deleted.addAll(newer.deletedKeys);
		return new KeyDelta(addedOrChanged, deleted);
	}

	private static List<String> asStrings(Collection<StorageKey> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (StorageKey key : keys) {
			result.add(key.toString());
		}
		return result;
	}
}
