package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for extract specific parts of metric retrieval depending on the respective source (issues, code, test etc).
 */
public interface IMetricRetrievalStrategy {

	/**
	 * Opens the metric index.
	 */
	MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Gets the current metric schema.
	 */
	MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException;

	/**
	 * Retrieves the {@link MetricDirectorySchemaEntry} for the metric with the given name.
	 */
	MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException;

	/**
	 * Retrieves the {@link MetricDirectoryEntry} for the given path and to the current timestamp in the
	 * {@link HistoryAccessOption}.
	 */
	MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException;

	/**
	 * Returns the history of the metric value trend for the given uniform path.
	 */
	List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException;
}
