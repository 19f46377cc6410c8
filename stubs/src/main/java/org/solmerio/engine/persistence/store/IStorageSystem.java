// Stand-in for the host engine's org.solmerio.engine.persistence.store.IStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

/** A set of named stores. */
public interface IStorageSystem extends AutoCloseable {

	/** Opens the store of the given name, creating it if it does not exist. */
	IStore openStore(String storeName) throws StorageException;

	/** Removes the store of the given name and its content. */
	void removeStore(String storeName) throws StorageException;

	/** Closes the storage system. */
	@Override
	void close() throws StorageException;
}
