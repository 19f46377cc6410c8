// Stand-in for the host engine's org.solmerio.engine.index.run.worker.RecordingStore (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.worker;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** A store that passes all calls to another store and records which keys were written and which were removed. */
public class RecordingStore implements IStore {

	/** The store written to. */
	private final IStore delegate;

	/** The keys written since the last {@link #obtainDelta()}. */
	private final Set<StorageKey> addedOrChangedKeys = new LinkedHashSet<>();

	/** The keys removed since the last {@link #obtainDelta()}. */
	private final Set<StorageKey> deletedKeys = new LinkedHashSet<>();

	/** Creates the store recording the writes to the delegate. */
	public RecordingStore(IStore delegate) {
		this.delegate = delegate;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(key);
	}

	@Override
	public synchronized void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, value);
		StorageKey storageKey = new StorageKey(key);
		deletedKeys.remove(storageKey);
		addedOrChangedKeys.add(storageKey);
	}

	@Override
	public synchronized void remove(byte[] key) throws StorageException {
		delegate.remove(key);
		StorageKey storageKey = new StorageKey(key);
		addedOrChangedKeys.remove(storageKey);
		deletedKeys.add(storageKey);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
			throws StorageException {
		delegate.scan(beginKey, endKey, callback, includeValues);
	}

	/** Returns the keys written and removed since the last call, and starts recording anew. */
	public synchronized KeyDelta obtainDelta() {
		KeyDelta delta = new KeyDelta(addedOrChangedKeys, deletedKeys);
		addedOrChangedKeys.clear();
		deletedKeys.clear();
		return delta;
	}
}
