// Stand-in for the host engine's org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.base;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** A provider that passes all calls to another provider and lets subclasses wrap the stores it opens. */
public abstract class DelegatingStorageSystemProviderBase implements IStorageSystemProvider {

	/** The provider calls are passed to. */
	private final IStorageSystemProvider delegate;

	/** Creates the provider passing calls to the delegate. */
	protected DelegatingStorageSystemProviderBase(IStorageSystemProvider delegate) {
		this.delegate = delegate;
	}

	/** Returns the store to hand out for a store opened in the delegate. */
	protected abstract IStore wrapStore(IStore store, String storeName, String storageSystemName);

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		IStorageSystem storageSystem = delegate.openStorageSystem(storageSystemName);
		return new IStorageSystem() {
			@Override
			public IStore openStore(String storeName) throws StorageException {
				return wrapStore(storageSystem.openStore(storeName), storeName, storageSystemName);
			}

			@Override
			public void removeStore(String storeName) throws StorageException {
				storageSystem.removeStore(storeName);
			}

			@Override
			public void close() throws StorageException {
				storageSystem.close();
			}
		};
	}

	@Override
	public void close() throws StorageException {
		delegate.close();
	}
}
