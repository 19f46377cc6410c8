/*
 * Serves metrics for non-code paths from the process artifact indexes instead of the ordinary
 * metric ones: directory "process-metrics-dir", schema "process-metric-schema" and trend
 * "process-metric-trend". The index types come from ProcessArtifactIndexes, and the entry,
 * schema-entry and trend logic is inherited from IndexMetricRetrievalStrategyBase.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.process.ProcessArtifactIndexes;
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

public class NonCodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

    public NonCodeMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    @Override
    public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
            throws StorageException {
        // The type constant and name together select the process metrics directory; the history
        // option passes through unchanged.
        return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE, "process-metrics-dir",
                historyAccessOption);
    }

    @Override
    public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess)
            throws StorageException {
        // The opened index is cast to MetricSchemaIndex to reach getPublicSchema, so an index of
        // any other type behind the constant fails here with a ClassCastException.
        return ((MetricSchemaIndex) projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema", historyAccess))
                .getPublicSchema();
    }

    @Override
    public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
        // Without an explicit option the schema is read at the head, unbranched.
        return getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
    }

    @Override
    public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
            CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException {
        // Opened with a null history option; extractTrend then restricts the values to commits
        // between start and end.
        MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE,
                "process-metric-trend", null);
        return extractTrend(trendIndex, uniformPath, start, end);
    }
}
