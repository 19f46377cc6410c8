// Stand-in for the host engine's org.solmerio.engine.index.migration.IBatchStorageMigrator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/** Migrates a whole store at once, from the input store into the (empty) output store. */
public interface IBatchStorageMigrator extends IStorageMigrator {

	/** Migrates the input into the output; temporary stores come from the factory. */
	void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException;
}
