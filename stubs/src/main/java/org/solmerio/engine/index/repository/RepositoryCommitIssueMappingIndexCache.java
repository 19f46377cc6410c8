// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches the first and last commit of issues, read from the {@link RepositoryCommitIssueMappingIndex}. The issues given
 * on creation are loaded at once; others when first asked for.
 */
public class RepositoryCommitIssueMappingIndexCache {

	/** The index. */
	private final RepositoryCommitIssueMappingIndex mappingIndex;

	/** The loaded issues (with {@code null} for issues without commits). */
	private final Map<MelnevoIssueId, FirstLastCommit> cache = new HashMap<>();

	/** Creates the cache, preloading the issues. */
	public RepositoryCommitIssueMappingIndexCache(RepositoryCommitIssueMappingIndex mappingIndex,
			List<MelnevoIssueId> preloadedIssueIds) throws StorageException {
		this.mappingIndex = mappingIndex;
		getValues(preloadedIssueIds);
	}

	/** Returns the first and last commit of the issue, {@code null} if it has no commits. */
	public FirstLastCommit getValue(MelnevoIssueId issueId) throws StorageException {
		if (!cache.containsKey(issueId)) {
			List<CommitDescriptor> commits = mappingIndex.getCommitsForIssue(issueId);
			FirstLastCommit firstLast = null;
			if (!commits.isEmpty()) {
				Comparator<CommitDescriptor> byTimestamp = Comparator.comparingLong(CommitDescriptor::getTimestamp);
				firstLast = new FirstLastCommit(Collections.min(commits, byTimestamp),
						Collections.max(commits, byTimestamp));
			}
			cache.put(issueId, firstLast);
		}
		return cache.get(issueId);
	}

	/** Returns the first and last commits of the issues, in their order ({@code null} for issues without commits). */
	public List<FirstLastCommit> getValues(List<MelnevoIssueId> issueIds) throws StorageException {
		List<FirstLastCommit> result = new ArrayList<>();
		for (MelnevoIssueId issueId : issueIds) {
			result.add(getValue(issueId));
		}
		return result;
	}
}
