/*
 * Supplies metric definitions and directory entries for one uniform-path root: code, non-code or
 * test execution. Each factory method asks MetricRetrievalStrategyFactory for a strategy for its
 * root and reads the metric directory schema from that strategy. It then hands the schema and the
 * storage system to MetricDataRetrieverBase and keeps the strategy. Both lookups delegate to that
 * strategy and wrap a null result as an empty Optional.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * An {@link IMetricDataRetriever} that retrieves data from an <i>_index</i> metric within
 * <i>metric-def</i>.
 */
class IndexMetricDataRetriever extends MetricDataRetrieverBase {

	/** The metricRetrievalStrategy used by this data retriever */
	private final IMetricRetrievalStrategy indexMetricRetrievalStrategy;

	/** Constructor. */
	private IndexMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
			MetricDirectorySchema metricSchema, IMetricRetrievalStrategy indexMetricRetrievalStrategy) {
		// The base class receives the schema that was already read from the same strategy stored
		// below, so the schema and the later lookups come from one source.
		super(projectStorageSystem, metricSchema);
		this.indexMetricRetrievalStrategy = indexMetricRetrievalStrategy;
	}

	/** Creates a retriever for metric-defs in the code-tree. */
	public static IMetricDataRetriever createForCodeMetrics(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return createIndexMetricDataRetriever(UniformPath.codeRoot(), projectStorageSystem);
	}

	/** Creates a retriever for metric-defs in the non code-tree. */
	public static IMetricDataRetriever createForNonCodeMetrics(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return createIndexMetricDataRetriever(UniformPath.nonCodeRoot(), projectStorageSystem);
	}

	/** Creates a retriever for metric-defs in the test-execution-tree. */
	public static IMetricDataRetriever createForTestExecutionMetrics(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return createIndexMetricDataRetriever(UniformPath.testRoot(), projectStorageSystem);
	}

	/**
	 * Shared by the three public factories, which differ only in the root path passed here. It can
	 * throw StorageException because reading the schema may touch storage.
	 */
	private static IndexMetricDataRetriever createIndexMetricDataRetriever(UniformPath uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				projectStorageSystem);
		// The schema is read once here, when the retriever is built, not on each lookup.
		MetricDirectorySchema metricDirectorySchema = strategy.getMetricDirectorySchema();
		return new IndexMetricDataRetriever(projectStorageSystem, metricDirectorySchema, strategy);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName)
			throws StorageException {
		// A metric name the strategy does not know yields an empty Optional, not null.
		return Optional.ofNullable(indexMetricRetrievalStrategy.getMetricDirectorySchemaEntry(metricName));
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The string path is converted to a UniformPath first. The last two arguments are null:
		// this retriever gives the strategy no global storage and no user, unlike the issue
		// retriever.
		return Optional.ofNullable(indexMetricRetrievalStrategy.getMetricDirectoryEntry(
				UniformPathCompatibilityUtil.convert(uniformPath), historyAccessOption, null, null));
	}
}
