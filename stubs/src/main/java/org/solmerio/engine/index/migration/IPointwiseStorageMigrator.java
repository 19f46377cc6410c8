// Stand-in for the host engine's org.solmerio.engine.index.migration.IPointwiseStorageMigrator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Migrates each entry of a store on its own into any number of entries. */
public interface IPointwiseStorageMigrator extends IStorageMigrator {

	/** Returns the entries that replace the given one (empty to drop it). */
	PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;
}
