// Stand-in for the host engine's org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.crypto;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides the storage systems of another provider, encrypting the stores whose index requires it when they are
 * written to disk. This stand-in keeps all stores in memory, where nothing is written to disk, so it hands the storage
 * systems on unchanged.
 */
public class AutoEncryptingStorageSystemProvider implements IStorageSystemProvider {

	/** The provider. */
	private final IStorageSystemProvider provider;

	/** Creates the provider on the other one. */
	public AutoEncryptingStorageSystemProvider(IStorageSystemProvider provider) {
		this.provider = provider;
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		return provider.openStorageSystem(storageSystemName);
	}

	@Override
	public void close() throws StorageException {
		provider.close();
	}
}
