// Stand-in for the host engine's org.solmerio.engine.persistence.store.IStorageSystemProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

/** Provides the storage systems of a database. */
public interface IStorageSystemProvider extends AutoCloseable {

	/** Opens the storage system of the given name, creating it if it does not exist. */
	IStorageSystem openStorageSystem(String storageSystemName) throws StorageException;

	/** Closes the provider. */
	@Override
	void close() throws StorageException;
}
