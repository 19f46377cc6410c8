/*
 * Serves metrics for stored issue queries, building each directory entry at request time. The
 * issue, issue query and issue history indexes are opened, getIssueIds resolves the issue ids for
 * the path at the requested time, and an entry is made from those ids. The other overrides supply
 * the metric name, the issue query path prefixes and the indexes that the stored query base class
 * reads.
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

public class IssueQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

    public IssueQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
                                                        HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
                                                        User currentUser) throws StorageException {
        IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
        IssueQueryIndex issueQueryIndex = projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
        IssueHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
        // The time is the option's timestamp, or now when it carries none; all issue keys are
        // handed over as a supplier through issueIndex::getAllKeysAsString.
        List<String> issueIds = getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(),
                issueIndex::getAllKeysAsString, historyIndex, issueQueryIndex, globalStorageSystem, currentUser);
        // A null id list is passed on as a null entry instead of an empty one.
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
        // The same IssueQueryIndex that getMetricDirectoryEntry opens serves as the stored query
        // index.
        return projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
    }

    @Override
    protected IssueHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
        return projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
    }
}
