// Stand-in for the host engine's org.solmerio.engine.index.migration.IMultiStoreMigrator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Migrates several stores of a storage system together. */
public interface IMultiStoreMigrator extends IStorageMigrator {

	/** Returns the names of the stores read. */
	Set<String> getInputStoreNames();

	/** Returns the names of the stores written. */
	Set<String> getOutputStoreNames();

	/** Migrates the input stores into the output stores (both by name). */
	void migrate(Map<String, IStore> inputStores, Map<String, IStore> outputStores) throws StorageException;
}
