/*
 * Supplies issue metric data through a given retrieval strategy. It also holds a global storage
 * system and the current user, and passes both on every directory lookup.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** {@link IMetricDataRetriever} that retrieves issue-metrics. */
class IssueMetricDataRetriever extends MetricDataRetrieverBase {

	/** The globalStorageSystem used by this context. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The metric retrieval strategy used by this context. */
	private final IMetricRetrievalStrategy issueMetricRetrievalStrategy;

	/** The user on whose behalf the data is being retrieved */
	private final User currentUser;

	/** Constructor. */
	public IssueMetricDataRetriever(IMetricRetrievalStrategy metricRetrievalStrategy,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException {
		// The schema is read from the strategy before any field is set, which is why the
		// constructor may throw StorageException.
		super(projectStorageSystem, metricRetrievalStrategy.getMetricDirectorySchema());
		this.issueMetricRetrievalStrategy = metricRetrievalStrategy;
		this.globalStorageSystem = globalStorageSystem;
		this.currentUser = currentUser;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName)
			throws StorageException {
		// The metricName argument is ignored and null is passed instead, so every name gives the
		// same entry. Because Optional.of is used, the strategy must return a non-null entry here.
		return Optional.of(issueMetricRetrievalStrategy.getMetricDirectorySchemaEntry(null));
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String path, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Unlike the index retriever, this passes the global storage system and the current user,
		// so the result may depend on who is asking. A null result becomes an empty Optional.
		return Optional.ofNullable(issueMetricRetrievalStrategy.getMetricDirectoryEntry(
				UniformPathCompatibilityUtil.convert(path), historyAccessOption, globalStorageSystem, currentUser));
	}

}
