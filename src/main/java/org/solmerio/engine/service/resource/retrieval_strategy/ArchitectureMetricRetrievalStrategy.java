/*
 * Serves metrics for architecture paths from the project's ordinary metric indexes: directory
 * "metrics-dir", schema "metric-schema" and trend "metric-trend". Directory entries and prefix
 * listings come unchanged from IndexMetricRetrievalStrategyBase, so unlike
 * CodeMetricRetrievalStrategy it keeps entries under "-architectures-" and "-architecture-files-"
 * visible.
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

public class ArchitectureMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

    public ArchitectureMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    @Override
    public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption) throws StorageException {
        // The history option chooses which stored state of the directory index is read and goes
        // straight to the storage system.
        return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
    }

    @Override
    public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
        // Only the public schema held by the schema index is handed back.
        return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess)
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
        // The trend index is opened with a null history option; the commit window is chosen
        // afterwards in extractTrend from start and end.
        MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class, "metric-trend",
                null);
        return extractTrend(trendIndex, uniformPath, start, end);
    }
}
