// Stand-in for the host engine's org.solmerio.engine.persistence.store.mem.InMemoryStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.mem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;

/** A store that keeps all entries in memory, sorted by unsigned byte order of the keys. */
public class InMemoryStore implements IStore {

	/** The entries. */
	private final ConcurrentSkipListMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(Arrays::compareUnsigned);

	@Override
	public byte[] get(byte[] key) {
		return entries.get(key);
	}

	@Override
	public void put(byte[] key, byte[] value) {
		entries.put(key.clone(), value);
	}

	@Override
	public void remove(byte[] key) {
		entries.remove(key);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues) {
		NavigableMap<byte[], byte[]> range = entries;
		if (beginKey != null) {
			range = range.tailMap(beginKey, true);
		}
		if (endKey != null) {
			range = range.headMap(endKey, false);
		}
		// A copy lets the callback change the store while the scan runs.
		List<Map.Entry<byte[], byte[]>> snapshot = new ArrayList<>(range.entrySet());
		for (Map.Entry<byte[], byte[]> entry : snapshot) {
			callback.callback(entry.getKey(), includeValues ? entry.getValue() : null);
		}
	}
}
