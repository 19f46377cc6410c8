package com.melnevo.index.blacklisting;

import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Merges the finding blacklists of the parents after a merge commit. The first parent's blacklist is the basis; a
 * finding blacklisted in another parent is blacklisted in the merge result as well, unless the first parent has a
 * blacklist entry for it that is at least as new.
 */
public class FindingsBlacklistMerger extends MergeCommitAnalysisStepBase {

	/** The blacklist of the merge commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex blacklistIndex;

	/** The blacklists of the parents, in parent order. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<FindingBlacklistIndex> parentBlacklistIndexes;

	@Override
	protected void processMergeCommit() throws StorageException {
		// The merge result is taken to start from the first parent's entries. Only entries from
		// other parents that are strictly newer are written on top.
		FindingBlacklistIndex baseBlacklistIndex = parentBlacklistIndexes.get(0);
		for (int i = 1; i < parentBlacklistIndexes.size(); i++) {
			PairList<String, FindingBlacklistInfo> entriesToAdd = new PairList<>();
			for (Pair<String, FindingBlacklistInfo> entry : parentBlacklistIndexes.get(i).getAllEntries()) {
				// Each parent is compared only with the first parent, not with entries written for
				// earlier parents. When several parents have a newer entry, the last parent's
				// entry is written last.
				FindingBlacklistInfo baseInfo = baseBlacklistIndex.getValue(entry.getFirst());
				// On equal timestamps the first parent's entry is kept.
				if (baseInfo == null || baseInfo.getTimestamp() < entry.getSecond().getTimestamp()) {
					entriesToAdd.add(entry.getFirst(), entry.getSecond());
				}
			}
			blacklistIndex.setValues(entriesToAdd);
		}
	}
}
