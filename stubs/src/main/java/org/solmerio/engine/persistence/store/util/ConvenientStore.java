// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.ConvenientStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** A store that passes all operations on to another store; it offers the convenience methods of {@link IStore}. */
public class ConvenientStore implements IStore {

	/** The store the operations go to. */
	private final IStore delegate;

	/** Creates the store on top of the given one. */
	public ConvenientStore(IStore delegate) {
		this.delegate = delegate;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(key);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, value);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
			throws StorageException {
		delegate.scan(beginKey, endKey, callback, includeValues);
	}
}
