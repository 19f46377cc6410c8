// Stand-in for the host engine's org.solmerio.engine.index.run.worker.WorkerIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.worker;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Keeps the status of the worker nodes of the cluster, by node id. */
@Index(name = "workers")
public class WorkerIndex extends SerializationBasedValueIndex<WorkerClusterStatus> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/** Returns the access to the statuses of the worker nodes. */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		return () -> getAllEntries().extractSecondList();
	}

	/** Access to the statuses of the worker nodes. */
	@FunctionalInterface
	public interface WorkerClusterStatusAccess {

		/** Returns the statuses of all worker nodes. */
		List<WorkerClusterStatus> listAll() throws StorageException;
	}
}
