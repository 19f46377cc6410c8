/*
 * Reads metrics for architecture paths from the project's own indexes. The directory and the
 * schema come from the "metrics-dir" and "metric-schema" indexes, opened at the caller's history
 * access option, and the value history comes from the "metric-trend" index. Looking up an entry
 * for a path or a schema entry for a metric name is inherited from the index base class, which
 * calls back into these methods.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy for metric extraction on architecture elements.
 */
public class ArchitectureMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {
	
	/** Creates a new instance of this strategy. */
	public ArchitectureMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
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
		// The schema handed out is the index's public schema, which the base class also uses to
		// resolve metric names to value positions.
		return index.getPublicSchema();
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		// The trend index is opened with a null access option; the commit range is applied
		// afterwards by extractTrend, which resolves start and end against the commit history.
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class,
				"metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

}
