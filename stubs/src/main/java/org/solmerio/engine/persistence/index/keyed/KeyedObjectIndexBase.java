// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index keeping the history of keyed objects. Each version of an object is stored under
 * {@code OBJECT_PREFIX id SEPARATOR timestamp} ({@link #REMOVED_VALUE} marks a removal), and the value of each key
 * (column) is stored under {@code COLUMN_PREFIX SEPARATOR key timestamp SEPARATOR id}, so columns can be queried over
 * time without reading the objects. Timestamps are 8 bytes, most significant first.
 *
 * @param <T>
 *            the type of the objects.
 */
public abstract class KeyedObjectIndexBase<T> extends IndexBase implements IKeyedObjectIndex<T> {

	/** Prefix of the object entries. */
	protected static final byte[] OBJECT_PREFIX = StringUtils.stringToBytes("o:");

	/** Prefix of the column entries. */
	protected static final byte[] COLUMN_PREFIX = StringUtils.stringToBytes("c");

	/** Prefix of the entries naming the known columns. */
	private static final byte[] META_PREFIX = StringUtils.stringToBytes("m:");

	/** Separator within keys. */
	protected static final byte[] SEPARATOR = { 0 };

	/** The value marking a removed object or a removed column value. */
	protected static final byte[] REMOVED_VALUE = { 0 };

	/** The describer of the objects. */
	private final IKeyedObjectDescriber<T> describer;

	/** Creates the index on the store. */
	protected KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store);
		this.describer = describer;
	}

	/** Returns the describer of the objects. */
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/** Stores the objects as their versions at the timestamps (first of each pair). */
	public void store(PairList<Long, T> timestampsAndObjects) throws StorageException {
		for (int i = 0; i < timestampsAndObjects.size(); i++) {
			long timestamp = timestampsAndObjects.getFirst(i);
			T object = timestampsAndObjects.getSecond(i);
			String id = describer.getId(object);
			T oldObject = getById(id, timestamp);
			UpdateHelper helper = new UpdateHelper();
			Set<String> keys = new LinkedHashSet<>(describer.getKeys(object));
			if (oldObject != null) {
				keys.addAll(describer.getKeys(oldObject));
			}
			keys.removeAll(describer.getUnmanagedKeys());
			for (String key : keys) {
				String newValue = describer.getValueAccessor(key).apply(object);
				String oldValue = null;
				if (oldObject != null) {
					oldValue = describer.getValueAccessor(key).apply(oldObject);
				}
				if (newValue != null) {
					helper.addKey(key);
				}
				if (Objects.equals(newValue, oldValue)) {
					continue;
				}
				if (oldValue != null) {
					helper.deregisterValue(id, key, oldValue, timestamp);
				}
				if (newValue != null) {
					helper.insertNewKeyValue(id, key, newValue, timestamp);
				}
			}
			helper.keysValues.add(createObjectKey(id, timestamp), StorageUtils.serialize((Serializable) object));
			storeMetaInformation(helper.getAllKeys(), new HashSet<>());
			store.put(helper.getKeysValues());
		}
	}

	/** Marks the objects with the ids as removed from the timestamp on. */
	public void removeIds(long timestamp, Collection<String> ids) throws StorageException {
		for (String id : ids) {
			T oldObject = getById(id, timestamp);
			if (oldObject == null) {
				continue;
			}
			UpdateHelper helper = new UpdateHelper();
			for (String key : describer.getKeys(oldObject)) {
				String oldValue = describer.getValueAccessor(key).apply(oldObject);
				if (oldValue != null && !describer.getUnmanagedKeys().contains(key)) {
					helper.deregisterValue(id, key, oldValue, timestamp);
				}
			}
			helper.keysValues.add(createObjectKey(id, timestamp), REMOVED_VALUE);
			store.put(helper.getKeysValues());
		}
	}

	/** Returns the newest version of the object, or {@code null} if there is none or it was removed. */
	public T getById(String id) throws StorageException {
		return getById(id, Long.MAX_VALUE);
	}

	/** Returns the version of the object at the timestamp, or {@code null} if there is none or it was removed. */
	public T getById(String id, long timestamp) throws StorageException {
		byte[][] newest = new byte[1][];
		byte[] prefix = ByteArrayUtils.concat(OBJECT_PREFIX, StringUtils.stringToBytes(id), SEPARATOR);
		store.scan(createObjectKey(id, 0), endKey(prefix, timestamp, false), (key, value) -> newest[0] = value);
		if (newest[0] == null || Arrays.equals(newest[0], REMOVED_VALUE)) {
			return null;
		}
		return StorageUtils.deserialize(newest[0]);
	}

	/** Returns the known columns with their types. */
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> columns = new PairList<>();
		store.scanKeys(META_PREFIX, (key, value) -> {
			String column = StringUtils.bytesToString(Arrays.copyOfRange(key, META_PREFIX.length, key.length));
			columns.add(column, describer.getType(column));
		});
		return columns;
	}

	/** Returns the type of the column. */
	public EKeyedObjectType getColumnType(String column) {
		return describer.getType(column);
	}

	/** Returns the distinct current values of the column, sorted. */
	public List<String> getKnownValues(String key) throws StorageException {
		Set<String> values = new TreeSet<>();
		for (TimedShallowObjectState state : query(List.of(key), new PairList<>(), Long.MAX_VALUE)) {
			SortedMap<Long, String> valuesOverTime = state.getValuesOverTime()[0];
			String value = valuesOverTime.get(valuesOverTime.lastKey());
			if (value != null) {
				values.add(value);
			}
		}
		return new ArrayList<>(values);
	}

	/**
	 * Returns for each object with an entry in one of the columns its values over time up to the timestamp: first the
	 * value columns, then the exact value columns. Only objects whose value of each exact value column at the timestamp
	 * equals the given value are returned. A removed value shows as {@code null}.
	 */
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException {
		List<String> columns = new ArrayList<>(valueColumns);
		columns.addAll(exactValueColumns.getFirstList());
		Map<String, TimedShallowObjectState> states = new TreeMap<>();
		for (int i = 0; i < columns.size(); i++) {
			int column = i;
			String key = columns.get(i);
			byte[] prefix = ByteArrayUtils.concat(COLUMN_PREFIX, SEPARATOR, StringUtils.stringToBytes(key));
			int timestampStart = prefix.length;
			store.scan(createColumnKey(key, 0, ""), endKey(prefix, timestamp, true), (entryKey, value) -> {
				long entryTimestamp = ByteArrayUtils
						.byteArrayToLong(Arrays.copyOfRange(entryKey, timestampStart, timestampStart + Long.BYTES));
				String id = StringUtils.bytesToString(Arrays.copyOfRange(entryKey,
						timestampStart + Long.BYTES + SEPARATOR.length, entryKey.length));
				String entryValue = null;
				if (!Arrays.equals(value, REMOVED_VALUE)) {
					entryValue = StringUtils.bytesToString(value);
				}
				states.computeIfAbsent(id, newId -> new TimedShallowObjectState(newId, columns.size())).insert(column,
						entryTimestamp, entryValue);
			});
		}
		List<TimedShallowObjectState> result = new ArrayList<>();
		for (TimedShallowObjectState state : states.values()) {
			if (matchesExactValues(state, valueColumns.size(), exactValueColumns)) {
				result.add(state);
			}
		}
		return result;
	}

	/** Returns whether the current values of the exact value columns of the state equal the given values. */
	private static boolean matchesExactValues(TimedShallowObjectState state, int offset,
			PairList<String, String> exactValueColumns) {
		for (int i = 0; i < exactValueColumns.size(); i++) {
			SortedMap<Long, String> values = state.getValuesOverTime()[offset + i];
			if (values == null || !exactValueColumns.getSecond(i).equals(values.get(values.lastKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the end (exclusive) of a scan of the entries of the prefix (an object's or a column's, without timestamp)
	 * up to the timestamp.
	 */
	private static byte[] endKey(byte[] prefix, long timestamp, boolean column) {
		if (timestamp == Long.MAX_VALUE) {
			byte[] end = new byte[Long.BYTES + 1];
			Arrays.fill(end, (byte) 0xff);
			return ByteArrayUtils.concat(prefix, end);
		}
		if (column) {
			return ByteArrayUtils.concat(prefix, ByteArrayUtils.longToByteArray(timestamp + 1), SEPARATOR);
		}
		return ByteArrayUtils.concat(prefix, ByteArrayUtils.longToByteArray(timestamp + 1));
	}

	/** Creates the key of a version of an object. */
	private static byte[] createObjectKey(String id, long timestamp) {
		return ByteArrayUtils.concat(OBJECT_PREFIX, StringUtils.stringToBytes(id), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Creates the key of the value of a column of an object at a timestamp. */
	protected static byte[] createColumnKey(String key, long timestamp, String id) {
		return ByteArrayUtils.concat(COLUMN_PREFIX, SEPARATOR, StringUtils.stringToBytes(key),
				ByteArrayUtils.longToByteArray(timestamp), SEPARATOR, StringUtils.stringToBytes(id));
	}

	/** Records the keys as known columns and forgets the removed keys. */
	protected void storeMetaInformation(Collection<String> keys, Set<String> removedKeys) throws StorageException {
		for (String key : keys) {
			store.put(ByteArrayUtils.concat(META_PREFIX, StringUtils.stringToBytes(key)), new byte[0]);
		}
		for (String key : removedKeys) {
			store.remove(ByteArrayUtils.concat(META_PREFIX, StringUtils.stringToBytes(key)));
		}
	}

	/** Collects the column entries (and the keys touched) of an update, to be stored at once. */
	public static class UpdateHelper {

		/** The keys touched. */
		private final Set<String> allKeys = new LinkedHashSet<>();

		/** The entries to store. */
		private final PairList<byte[], byte[]> keysValues = new PairList<>();

		/** Registers a key as touched. */
		public void addKey(String key) {
			allKeys.add(key);
		}

		/** Records that the key of the object has the value from the timestamp on. */
		public void insertNewKeyValue(String id, String key, String value, long timestamp) {
			keysValues.add(createColumnKey(key, timestamp, id), StringUtils.stringToBytes(value));
		}

		/** Records that the key of the object no longer has the old value from the timestamp on. */
		public void deregisterValue(String id, String key, String oldValue, long timestamp) {
			keysValues.add(createColumnKey(key, timestamp, id), REMOVED_VALUE);
		}

		/** Returns the keys touched. */
		public Set<String> getAllKeys() {
			return allKeys;
		}

		/** Returns the entries to store, in the order recorded. */
		public PairList<byte[], byte[]> getKeysValues() {
			return keysValues;
		}
	}
}
