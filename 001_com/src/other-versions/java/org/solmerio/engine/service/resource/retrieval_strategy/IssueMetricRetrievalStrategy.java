/*
 * Serves metric requests for issue paths. A directory entry is built by opening the issue,
 * issue-metric and issue-history indexes and handing them to the base class. That class counts all
 * issues at the root; for other paths, it runs the stored query of the metric. History comes from
 * running the stored query of the path's descriptor over the start-to-end timestamp range. Each
 * point of that series becomes a trend entry.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueMetricIndex;

import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy for metrics that refer to issues. The metric values are computed by running the issue query of the
 * {@link IssueMetricDescriptor} stored for the requested path.
 */
public class IssueMetricRetrievalStrategy extends IssueMetricRetrievalStrategyBase {

	/** Creates a new instance of this strategy. */
	public IssueMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		super(projectStorageSystem);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		// All three indexes are opened with a null access option. The point in time is taken
		// later, inside the base method, from historyAccessOption.getTimestampOrNow().
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		IssueMetricIndex metricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IssueHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		return getMetricDirectoryEntry(issueIndex, metricIndex, historyIndex, uniformPath,
				historyAccessOption, globalStorageSystem, currentUser);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		IssueMetricIndex metricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IssueHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		// An unknown descriptor key throws BadRequestException, and here that exception
		// propagates. getMetricDirectoryEntry, by contrast, turns the same failure into null.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, metricIndex,
				IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		// Each (timestamp, value) pair of the trend becomes a trend entry whose value array holds
		// one element.
		return convertIssueTrend(IssueMetricQueryUtils.getIssueTrend(historyIndex, projectStorageSystem,
				globalStorageSystem, metricDescriptor.getQuery(), start.getTimestamp(), end.getTimestamp(), currentUser));
	}

	@Override
	protected String getMetricName() {
		// This becomes the name of the single entry in the schema that the base class builds.
		return "Issues";
	}

	@Override
	protected String getPathPrefix() {
		return IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX;
	}

	@Override
	protected String getPathPrefixWithSeparator() {
		// The base class strips this string from the path before looking up the descriptor, so it
		// must match how keys sit in IssueMetricIndex.
		return IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX + UniformPathUtils.SEPARATOR;
	}
}
