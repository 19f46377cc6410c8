/*
 * Serves test-execution metrics that are read from dedicated indexes rather than computed from
 * queries. The directory, schema and trend each come from their own named project index. The
 * schema is read from a schema index at a history point, and the no-argument variant reads the
 * unbranched head. History is taken from the trend index by the inherited extractTrend.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Metric retrieval strategy for
 * {@link TestExecutionIndexes#TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE}.
 * 
 */
public class TestMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

    /** Constructor */
    public TestMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
            throws StorageException {
        // Uses the test-execution directory index type under its own name, read at the given
        // history point, instead of the general metrics directory.
        return projectStorageSystem.openProjectIndex(
                TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
                "test-execution-metrics-dir", historyAccessOption);
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess)
            throws StorageException {
        // Only the public part of the stored schema is returned. Because it is read at a history
        // point, it can differ between points in time, unlike the schemas of the query-based
        // strategies.
        return projectStorageSystem
                .openProjectIndex(MetricSchemaIndex.class, "test-execution-metric-schema", historyAccess)
                .getPublicSchema();
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
        return getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
    }

    /** {@inheritDoc} */
    @Override
    public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
            CommitDescriptor start, CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem,
            User currentUser) throws StorageException {
        // The trend index is opened with a null history option. The range is bounded by passing
        // start and end to extractTrend.
        MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(
                TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE, "test-execution-metric-trend",
                null);
        return extractTrend(trendIndex, uniformPath, start, end);
    }

}
