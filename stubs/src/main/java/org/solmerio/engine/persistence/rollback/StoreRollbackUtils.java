// Stand-in for the host engine's org.solmerio.engine.persistence.rollback.StoreRollbackUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;

/** Rolls back branched stores. */
public class StoreRollbackUtils {

	/**
	 * Deletes the commits of the store of the index that are newer than the timestamp of their branch (the schema
	 * tells the store's layout; all stores of indexes are branched here).
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, String indexName, IndexSchema schema,
			Map<String, Long> timestampByBranch) throws StorageException {
		new CommitLayeringBranchingLayer(storageSystem.openStore(indexName)).performRollback(timestampByBranch);
	}
}
