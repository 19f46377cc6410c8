// Stand-in for the host engine's org.solmerio.engine.persistence.store.IStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A key-value store with byte array keys, sorted by unsigned byte order. Implementations provide the basic operations;
 * the others are built on them.
 */
public interface IStore {

	/** Returns the value of the key, or {@code null}. */
	byte[] get(byte[] key) throws StorageException;

	/** Stores the value under the key. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Removes the key. */
	void remove(byte[] key) throws StorageException;

	/**
	 * Calls the callback for each key from {@code beginKey} (inclusive) to {@code endKey} (exclusive) in key order.
	 * {@code null} bounds are open. Values are passed only if {@code includeValues} is set.
	 */
	void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
			throws StorageException;

	/** Returns the values of the keys, {@code null} where missing. */
	default List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/** Stores all key-value pairs. */
	default void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** Removes all keys. */
	default void remove(List<byte[]> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	/** Returns the value of the string key, or {@code null}. */
	default byte[] getWithString(String key) throws StorageException {
		return get(toBytes(key));
	}

	/** Returns the values of the string keys, {@code null} where missing. */
	default List<byte[]> getWithStrings(List<String> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (String key : keys) {
			values.add(getWithString(key));
		}
		return values;
	}

	/** Stores the value under the string key. */
	default void putWithString(String key, byte[] value) throws StorageException {
		put(toBytes(key), value);
	}

	/** Stores all string key-value pairs. */
	default void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			putWithString(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** Removes the string key. */
	default void removeWithString(String key) throws StorageException {
		remove(toBytes(key));
	}

	/** Removes all string keys. */
	default void removeWithStrings(List<String> keys) throws StorageException {
		for (String key : keys) {
			removeWithString(key);
		}
	}

	/** Calls the callback for each entry whose key starts with the prefix. */
	default void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, prefixEnd(prefix), callback, true);
	}

	/** Calls the callback for each entry whose key starts with the string prefix. */
	default void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		scan(toBytes(prefix), callback);
	}

	/** Calls the callback for each entry from the begin key (inclusive) to the end key (exclusive). */
	default void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scan(beginKey, endKey, callback, true);
	}

	/** Calls the callback (with a {@code null} value) for each key that starts with the prefix. */
	default void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, prefixEnd(prefix), callback, false);
	}

	/** Calls the callback (with a {@code null} value) for each key that starts with the string prefix. */
	default void scanKeys(String prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(toBytes(prefix), callback);
	}

	/** Calls the callback (with a {@code null} value) for each key from begin (inclusive) to end (exclusive). */
	default void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scan(beginKey, endKey, callback, false);
	}

	/** Returns all entries whose key starts with the prefix, in key order. */
	default PairList<byte[], byte[]> getEntriesStartingWith(byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> result = new PairList<>();
		scan(prefix, result::add);
		return result;
	}

	/** Returns all entries whose key starts with the string prefix, in key order. */
	default PairList<byte[], byte[]> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(toBytes(prefix));
	}

	/** Removes all keys that start with the prefix. */
	default void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/** Removes all keys that start with the string prefix. */
	default void removeByPrefix(String prefix) throws StorageException {
		removeByPrefix(toBytes(prefix));
	}

	/** Returns the abbreviator that maps strings to short ints, kept in this store. */
	default org.solmerio.engine.persistence.store.util.StorageStringAbbreviator getAbbreviator() {
		return new org.solmerio.engine.persistence.store.util.StorageStringAbbreviator(this);
	}

	/** Allows or forbids range (prefix) queries on the store; the stores of this stand-in always allow them. */
	default void setAllowRangeQueries(boolean allowRangeQueries) {
		// range queries are always possible
	}

	/** Returns the lock of the given name for this store; the same name gives the same lock. */
	default Lock obtainLock(String lockName) {
		return StoreLocks.obtainLock(this, lockName);
	}

	/** Runs the operation while holding this store's lock for such operations (so they do not interleave). */
	default void performWithLock(ILockedOperation operation) throws StorageException {
		Lock lock = obtainLock("perform-with-lock");
		lock.lock();
		try {
			operation.run();
		} finally {
			lock.unlock();
		}
	}

	/** An operation run with {@link #performWithLock(ILockedOperation)}. */
	@FunctionalInterface
	interface ILockedOperation {

		/** Runs the operation. */
		void run() throws StorageException;
	}

	/** Encodes a string key as UTF-8. */
	private static byte[] toBytes(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the smallest key greater than all keys with the prefix, or {@code null} if there is none. */
	private static byte[] prefixEnd(byte[] prefix) {
		byte[] end = Arrays.copyOf(prefix, prefix.length);
		for (int i = end.length - 1; i >= 0; i--) {
			if (end[i] != (byte) 0xff) {
				end[i]++;
				return Arrays.copyOf(end, i + 1);
			}
		}
		return null;
	}
}

/** The named locks of the stores of this process. */
final class StoreLocks {

	/** The locks by store and name. */
	private static final Map<IStore, Map<String, Lock>> LOCKS = new WeakHashMap<>();

	private StoreLocks() {
		// static utility
	}

	/** Returns the lock of the given name for the store. */
	static Lock obtainLock(IStore store, String lockName) {
		Map<String, Lock> locks;
		synchronized (LOCKS) {
			locks = LOCKS.computeIfAbsent(store, key -> new ConcurrentHashMap<>());
		}
		return locks.computeIfAbsent(lockName, name -> new ReentrantLock());
	}
}
