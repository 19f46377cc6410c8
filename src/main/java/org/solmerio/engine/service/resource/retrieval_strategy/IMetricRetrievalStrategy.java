/*
 * Defines how metrics are read for one kind of uniform path: a directory index of per-path
 * entries, the schema naming their value columns, single schema entries, and a per-path trend over
 * commits. MetricRetrievalStrategyFactory picks the implementation from the path's type, and
 * callers then use only this contract.
 */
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

public interface IMetricRetrievalStrategy {

    /**
     * The history option selects which stored state of the directory index is opened.
     */
    MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption) throws StorageException;

    MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException;
    /**
     * In the index-backed strategies the no-argument form reads the schema at the head,
     * unbranched.
     */
    MetricDirectorySchema getMetricDirectorySchema() throws StorageException;

    /**
     * Can return null when the metric name is not part of the schema.
     */
    MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException;
    MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
                                                 HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
                                                 User currentUser) throws StorageException;
    /**
     * Returns the entries for a set of path prefixes together with the entries found below them.
     */
    List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
                                                         HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
                                                         User currentUser) throws StorageException;
    /**
     * Start and end bound the commits the trend is taken from; each trend entry carries an Object
     * array of values.
     */
    List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
                                                    CommitDescriptor start, CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem,
                                            User currentUser) throws StorageException;
}
