/*
 * Reads metrics for code paths from the project's "metrics-dir", "metric-schema" and
 * "metric-trend" indexes, in the same way the architecture strategy does. It differs only in the
 * lookup of a single directory entry. The base class fetches the entry and fits it to the schema,
 * and then, when the root is requested, the "-architectures-" child is removed so that code
 * listings do not show it.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy for metric extraction on code elements.
 */
public class CodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/** Creates a new instance of this strategy. */
	public CodeMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		super(projectStorageSystem);
	}

	@Override
	public MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		MetricSchemaIndex index = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyAccess);
		return index.getPublicSchema();
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class,
				"metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		// This is stripped the same way the base class strips its lookup key, so the empty-string
		// test below sees the value the index was queried with.
		String path = stripPath(uniformPath);
		MetricDirectoryEntry entry = super.getMetricDirectoryEntry(uniformPath, historyAccessOption,
				globalStorageSystem, currentUser);

		// The entry is null when the index has no value for the path, so there are no children to
		// prune.
		if (entry != null) {
			removeArtificialPaths(path, entry);
		}
		return entry;
	}

	/**
	 * Remove artificial paths from the resolution, e.g. the "-architectures-" folder.
	 */
	private static void removeArtificialPaths(String uniformPath, MetricDirectoryEntry entry) {
		// Only the top-level entry has the artificial child removed; entries for any deeper path
		// are returned unchanged.
		if (uniformPath.isEmpty()) {
			entry.removeChild("-architectures-");
		}
	}
}
