// Stand-in for the host engine's org.solmerio.engine.persistence.store.crypto.EncryptingStore (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.crypto;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A view of a store that hands out its values encrypted with the primary key (and decrypts values put into it),
 * e.g. to write the plain values of an encrypted index into a backup in encrypted form.
 */
public class EncryptingStore implements IStore {

	/** The store with the plain values. */
	private final IStore delegate;

	/** Creates the view of the store. */
	public EncryptingStore(IStore delegate) {
		this.delegate = delegate;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		byte[] value = delegate.get(key);
		if (value == null) {
			return null;
		}
		return EncryptedStorageHandler.encrypt(value, getKey());
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, EncryptedStorageHandler.decrypt(value, getKey()));
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValues)
			throws StorageException {
		SecretKeySpec secretKey = getKey();
		StorageException[] failure = new StorageException[1];
		delegate.scan(beginKey, endKey, (key, value) -> {
			if (value == null || failure[0] != null) {
				callback.callback(key, value);
				return;
			}
			try {
				callback.callback(key, EncryptedStorageHandler.encrypt(value, secretKey));
			} catch (StorageException e) {
				failure[0] = e;
			}
		}, includeValues);
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private static SecretKeySpec getKey() throws StorageException {
		try {
			return EncryptedStorageHandler.getPrimaryKey();
		} catch (IOException e) {
			throw new StorageException("No key to encrypt with: " + e.getMessage(), e);
		}
	}
}
