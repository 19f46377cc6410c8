/*
 * Builds the metric directory entry for a stored issue query addressed by a uniform path. The base
 * class does the shared work: it resolves the path to a stored query, evaluates it and assembles
 * the entry. This subclass supplies the issue-specific pieces: the stored query index, the issue
 * history index, the path prefixes and the metric name "Issues". `getMetricDirectoryEntry` opens
 * the three project indexes, gets the matching issue ids at the requested point in time and hands
 * them to the base class to build the entry.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;

import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Strategy for retrieving the metric directory entry for a specific issue query. */
public class IssueQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	/** Constructor. */
	public IssueQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// All three indexes are opened with a null history access option; the requested point in
		// time reaches the query only through the timestamp passed below.
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		IssueQueryIndex issueQueryIndex = projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
		IssueHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);

		// The issue index supplies every issue key as the candidate set, and the query is
		// evaluated at the option's timestamp, or at the current time when none is set.
		List<String> issueIds = getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(),
				issueIndex::getAllKeysAsString, historyIndex, issueQueryIndex, globalStorageSystem,
				currentUser);

		// A null id list from the base class yields a null entry rather than an empty one.
		if (issueIds == null) {
			return null;
		}

		return getMetricDirectoryEntry(issueIds, uniformPath, 1);
	}

	@Override
	protected String getBasicMetricName() {
		return "Issues";
	}

	@Override
	protected String getPathPrefix() {
		return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX;
	}

	@Override
	protected String getPathPrefixWithSeparator() {
		return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR;
	}

	@Override
	protected SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
	}

	@Override
	protected IssueHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
	}

}
