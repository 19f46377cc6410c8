// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.CompressingStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A view on a store that compresses values (with {@link LZ4Utils}, as the migrators do) when writing and decompresses
 * them when reading. Keys stay as they are.
 */
public class CompressingStore implements IStore {

	/** The store holding the compressed values. */
	private final IStore delegate;

	/** Creates the view on the given store. */
	public CompressingStore(IStore delegate) {
		this.delegate = delegate;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return decompress(delegate.get(key));
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, compress(value));
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
			throws StorageException {
		StorageException[] failure = new StorageException[1];
		delegate.scan(beginKey, endKey, (key, value) -> {
			if (failure[0] != null) {
				return;
			}
			try {
				callback.callback(key, includeValues ? decompress(value) : null);
			} catch (StorageException e) {
				failure[0] = e;
			}
		}, includeValues);
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private static byte[] compress(byte[] value) {
		if (value == null) {
			return null;
		}
		return LZ4Utils.compress(value);
	}

	private static byte[] decompress(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return LZ4Utils.decompress(value);
	}
}
