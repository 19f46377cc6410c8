package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Access to the blacklist (tolerated and false positive findings) that findings are filtered by. */
public class FindingsBlacklistFilter {

	private FindingsBlacklistFilter() {
		// static helpers only
	}

	/** Returns the blacklist entries of the project at the history access option, keyed by finding id. */
	public static PairList<String, FindingBlacklistInfo> getBlacklist(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// All entries of the blacklist index are read at once, as the index stood at the given
		// history access option, so the cost grows with the number of blacklisted findings.
		return projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption)
				.getAllEntries();
	}
}
