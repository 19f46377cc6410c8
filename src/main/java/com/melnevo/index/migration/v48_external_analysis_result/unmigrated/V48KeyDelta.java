package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Migration-local copy of a key delta (added or changed and deleted keys) in the layout of version 48. */
public class V48KeyDelta implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The added or changed keys. */
	private final List<V48StorageKey> addedOrChangedKeys;

	/** The deleted keys. */
	private final List<V48StorageKey> deletedKeys;

	/** Creates the delta. */
	public V48KeyDelta(List<V48StorageKey> addedOrChangedKeys, List<V48StorageKey> deletedKeys) {
		// The lists are copied, so later changes to the caller's lists do not reach the delta. A
		// null list throws NullPointerException.
		this.addedOrChangedKeys = new ArrayList<>(addedOrChangedKeys);
		this.deletedKeys = new ArrayList<>(deletedKeys);
	}

	/** Returns the added or changed keys as strings (a new list). */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return toStrings(addedOrChangedKeys);
	}

	/** Returns the deleted keys as strings (a new list). */
	public List<String> getDeletedKeysAsStrings() {
		return toStrings(deletedKeys);
	}

	/**
	 * Returns a fresh list on every call, sized to the input. An empty key list yields an empty
	 * list.
	 */
	private static List<String> toStrings(List<V48StorageKey> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (V48StorageKey key : keys) {
			result.add(key.asString());
		}
		return result;
	}
}
