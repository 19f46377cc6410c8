/*
 * Serves metrics for source code paths from the same three project indexes the architecture
 * strategy reads, but hides the artificial architecture entries kept alongside the code. A single
 * entry is fetched by the base class and, only for the root path, loses its "-architectures-" and
 * "-architecture-files-" children. Prefix listings from the base class are filtered so that no
 * entry whose path starts with either name is returned. Schema lookups and trends pass through
 * unchanged.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;
import java.util.stream.Collectors;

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

public class CodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

    public CodeMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    @Override
    public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption) throws StorageException {
        return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
    }

    @Override
    public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
        return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess)
                .getPublicSchema();
    }

    @Override
    public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
        return getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
    }
    
    @Override
    public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
                                                           CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException {
        // Opened with a null history option, as in the architecture strategy; the commit range is
        // chosen later in extractTrend.
        MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
        return extractTrend(trendIndex, uniformPath, start, end);
    }

    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
                                                        HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
                                                        User currentUser) throws StorageException {
        // The stripped path is used only to decide whether the root was requested; the base class
        // strips the path again for its own lookup.
        String path = stripPath(uniformPath);
        MetricDirectoryEntry entry = super.getMetricDirectoryEntry(uniformPath, historyAccessOption, globalStorageSystem, currentUser);
        // A null entry means the directory index holds nothing for the path, so there is nothing
        // to prune and null is returned.
        if (entry != null) {
            removeArtificialPaths(path, entry);
        }
        return entry;
    }

    @Override
    public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
                                                                HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
                                                                User currentUser) throws StorageException {

        List<MetricDirectoryEntry> metricDirectoryEntries = super.getMetricDirectoryEntries(uniformPathPrefixes,
                historyAccessOption, globalStorageSystem, currentUser);
        // Filtering runs after the base call, so a listing can shrink: entries "src/A.java" and
        // "-architectures-/x" leave only "src/A.java".
        return metricDirectoryEntries.stream().filter(metricDirectoryEntry -> !isArtificialEntry(metricDirectoryEntry))
                .collect(Collectors.toList());
    }

    private static boolean isArtificialEntry(MetricDirectoryEntry metricDirectoryEntry) {
        // Matching is by prefix on the entry's own path, so the artificial roots and everything
        // beneath them are excluded.
        return metricDirectoryEntry.getUniformPath().startsWith("-architectures-")
                || metricDirectoryEntry.getUniformPath().startsWith("-architecture-files-");
    }

    private static void removeArtificialPaths(String uniformPath, MetricDirectoryEntry entry) {
        // Children are removed only when the stripped path is empty, that is for the root entry;
        // an entry for "src" keeps all of its children, while a root with children "src" and
        // "-architectures-" keeps just "src".
        if (uniformPath.isEmpty()) {
            entry.removeChild("-architectures-");
            entry.removeChild("-architecture-files-");
        }
    }
}
