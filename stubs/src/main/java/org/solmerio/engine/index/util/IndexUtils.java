// Stand-in for the host engine's org.solmerio.engine.index.util.IndexUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Helpers for opening indexes. */
public final class IndexUtils {

	private IndexUtils() {
		// static helpers only
	}

	/** Returns the access option that reads an index as it was at the commit. */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Opens the content (token element) index of the project with the history access option. */
	public static TokenElementIndex openTokenElementIndex(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
	}

	/** Opens the index of the server options in the global storage system. */
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
	}
}
