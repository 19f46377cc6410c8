// Stand-in for the host engine's org.solmerio.engine.persistence.store.IStorageSystemProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

import java.util.Optional;

/** Provides the storage systems of a database. */
public interface IStorageSystemProvider extends AutoCloseable {

	/** Opens the storage system of the given name, creating it if it does not exist. */
	IStorageSystem openStorageSystem(String storageSystemName) throws StorageException;

	/** Returns the capability of the given type if the provider has it (implements it). */
	default <T> Optional<T> getCapability(Class<T> capabilityClass) {
		if (capabilityClass.isInstance(this)) {
			return Optional.of(capabilityClass.cast(this));
		}
		return Optional.empty();
	}

	/** Closes the provider. */
	@Override
	void close() throws StorageException;
}
