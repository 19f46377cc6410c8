// Stand-in for the host engine's org.solmerio.engine.index.core.ProjectWorkerLogIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.util.List;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Keeps the log of the workers of a project. */
@Index(name = "worker-log")
public class ProjectWorkerLogIndex extends LogIndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public ProjectWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Returns the entries of the level with a timestamp in [fromTimestamp, toTimestamp]. */
	public List<ShortWorkerLog> getEntries(EIndexLogLevel level, long fromTimestamp, long toTimestamp)
			throws StorageException {
		return readEntries(level, fromTimestamp, toTimestamp);
	}
}
