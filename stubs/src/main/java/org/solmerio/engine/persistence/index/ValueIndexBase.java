// Stand-in for the host engine's org.solmerio.engine.persistence.index.ValueIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of indexes that map string keys to values. Subclasses say how a value is turned into bytes and back.
 *
 * @param <T>
 *            the type of the values.
 */
public abstract class ValueIndexBase<T> extends IndexBase {

	/** Creates the index on the given store. */
	protected ValueIndexBase(IStore store) {
		super(store);
	}

	/** Turns a value into the bytes that are stored. */
	protected abstract byte[] valueToByteArray(T value) throws StorageException;

	/** Turns stored bytes back into a value. */
	protected abstract T byteArrayToValue(byte[] bytes) throws StorageException;

	/** Returns the value stored under the key, or {@code null}. */
	public T getValue(String key) throws StorageException {
		return toValue(store.getWithString(key));
	}

	/** Returns the values stored under the keys, {@code null} where a key has none. */
	public List<T> getValues(List<String> keys) throws StorageException {
		List<T> values = new ArrayList<>(keys.size());
		for (byte[] bytes : store.getWithStrings(keys)) {
			values.add(toValue(bytes));
		}
		return values;
	}

	/** Returns whether a value is stored under the key. */
	public boolean containsKey(String key) throws StorageException {
		return store.getWithString(key) != null;
	}

	/** Stores the value under the key. */
	public void setValue(String key, T value) throws StorageException {
		store.putWithString(key, valueToByteArray(value));
	}

	/** Stores all key-value pairs. */
	public void setValues(PairList<String, T> keysValues) throws StorageException {
		PairList<String, byte[]> raw = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			raw.add(keysValues.getFirst(i), valueToByteArray(keysValues.getSecond(i)));
		}
		store.putWithStrings(raw);
	}

	/** Removes the value stored under the key. */
	public void removeValue(String key) throws StorageException {
		store.removeWithString(key);
	}

	/** Removes the values stored under the keys. */
	public void removeValues(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	/** Removes the values stored under the keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		store.removeWithStrings(new ArrayList<>(keys));
	}

	/**
	 * Stores all key-value pairs; where a value is stored already, the merger gets the stored and the new value and
	 * gives the value to store.
	 */
	public void setOrMergeValues(PairList<String, T> keysValues, BinaryOperator<T> merger) throws StorageException {
		List<T> existing = getValues(keysValues.extractFirstList());
		PairList<String, T> merged = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			T value = keysValues.getSecond(i);
			if (existing.get(i) != null) {
				value = merger.apply(existing.get(i), value);
			}
			merged.add(keysValues.getFirst(i), value);
		}
		setValues(merged);
	}

	/** Returns the values stored under the keys, by key (keys without a value are left out). */
	public Map<String, T> getValuesByKeys(Collection<String> keys) throws StorageException {
		List<String> keyList = new ArrayList<>(keys);
		List<T> values = getValues(keyList);
		Map<String, T> result = new HashMap<>();
		for (int i = 0; i < keyList.size(); i++) {
			if (values.get(i) != null) {
				result.put(keyList.get(i), values.get(i));
			}
		}
		return result;
	}

	/**
	 * Returns whether the key is one the index uses for its own bookkeeping: such keys are left out of the key and
	 * entry listings. Override to hide keys.
	 */
	protected boolean isHiddenKey(String key) {
		return false;
	}

	/** Returns the keys that are not {@link #isHiddenKey(String) hidden}. */
	public List<String> removeHidden(Collection<String> keys) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (!isHiddenKey(key)) {
				result.add(key);
			}
		}
		return result;
	}

	/** Removes the values of all keys that start with one of the prefixes. */
	public void removeEntriesStartingWith(List<String> prefixes) throws StorageException {
		for (String prefix : prefixes) {
			store.removeByPrefix(prefix);
		}
	}

	/** Returns all keys and values, in key order. */
	public PairList<String, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith("");
	}

	/** Returns all keys and values whose key starts with the prefix, in key order. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<byte[], byte[]> raw = store.getEntriesStartingWith(prefix);
		PairList<String, T> result = new PairList<>(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			String key = new String(raw.getFirst(i), java.nio.charset.StandardCharsets.UTF_8);
			if (!isHiddenKey(key)) {
				result.add(key, toValue(raw.getSecond(i)));
			}
		}
		return result;
	}

	/** Returns all keys and values whose key starts with one of the prefixes, prefix by prefix. */
	public PairList<String, T> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		PairList<String, T> result = new PairList<>();
		for (String prefix : prefixes) {
			result.addAll(getEntriesStartingWith(prefix));
		}
		return result;
	}

	/** Returns the keys that start with the prefix, in key order. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> keys.add(new String(key, java.nio.charset.StandardCharsets.UTF_8)));
		return removeHidden(keys);
	}

	/** Returns all keys, in key order. */
	public List<String> getAllKeys() throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys("", (key, value) -> keys.add(new String(key, java.nio.charset.StandardCharsets.UTF_8)));
		return removeHidden(keys);
	}

	private T toValue(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		return byteArrayToValue(bytes);
	}
}
