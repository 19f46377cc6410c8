// Stand-in for the host engine's org.solmerio.engine.persistence.rollback.IRollbackableIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** An index that undoes its own changes when the analysis of branches is rolled back. */
public interface IRollbackableIndex {

	/** Rolls back all changes made after the given timestamp on each of the branches. */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException;

	/** Rolls back all changes made after the given timestamp on the branch. */
	default void rollbackTo(String branch, long timestamp) throws StorageException {
		performRollback(Map.of(branch, timestamp));
	}
}
