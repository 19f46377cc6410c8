/*
 * Implements the lookups shared by the index-backed strategies; subclasses only name the
 * directory, schema and trend indexes to open from the project storage. A single-entry request
 * reads the directory index with the caller's history option and the schema with an unbranched
 * copy of it, then adjusts the entry to that schema. A trend turns start and end into a commit
 * list from the commit descriptor index and reads the trend index at those commits.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public abstract class IndexMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements IMetricRetrievalStrategy {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Storage from which this class and its subclasses open their indexes.
     */
    protected final SchemaAwareStorageSystem projectStorageSystem;

    protected IndexMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
        this.projectStorageSystem = projectStorageSystem;
    }

    @Override
    public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
        return getMetricDirectorySchemaEntry(getMetricDirectorySchema(), metricName);
    }

    protected static MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(
            MetricDirectorySchema metricSchema, String metricName) {
        int valuePosition = metricSchema.getValuePosition(metricName);

        // Position -1 means the schema has no column of this name; the caller then gets null
        // rather than an entry.
        if (valuePosition == -1) {
            return null;
        }

        return metricSchema.getEntry(valuePosition);
    }

    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
            HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
            User currentUser) throws StorageException {
        return getDirectMetricDirectoryEntry(openMetricDirectoryIndex(historyAccessOption),
                getMetricDirectorySchema(historyAccessOption.cloneToUnbranchedAccessOption()),
                stripPath(uniformPath), historyAccessOption);
    }

    private static MetricDirectoryEntry getDirectMetricDirectoryEntry(MetricDirectoryIndex index,
            MetricDirectorySchema schema, String uniformPath,
            HistoryAccessOption historyAccessOption) throws StorageException {
        // A null option yields null before the index is read.
        if (historyAccessOption == null) {
            return null;
        }

        MetricDirectoryEntry entry = index.getValue(uniformPath);
        if (entry == null) {
            // A missing root entry (empty path) is not logged; only missing non-empty paths
            // produce a warning.
            if (!StringUtils.isEmpty(uniformPath)) {
                LOGGER.warn("No entry metric directory entry found for: " + uniformPath);
            }
            return entry;
        }
        // The entry and schema go to adjustSchemaEntries, and the same entry object is returned.
        ResourceServiceUtils.adjustSchemaEntries(schema, entry);
        return entry;
    }

    protected List<TrendIndexBase.TrendEntry<Object[]>> extractTrend(MetricTrendIndex trendIndex,
                                                      UniformPath uniformPath, CommitDescriptor start,
                                                      CommitDescriptor end) throws StorageException {
        CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
        // When the commit index offers no commit for end, bounded by the start timestamp, end
        // itself becomes the upper bound.
        CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp()).orElse(end);
        // Commits are collected from realEnd back to the start timestamp, and the trend is read at
        // exactly these commits.
        List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
                start.getTimestamp());
        return trendIndex.extractTrend(uniformPath.toString(), relevantCommits);
    }

    @Override
    public List<MetricDirectoryEntry> getMetricDirectoryEntries(
            List<String> uniformPathPrefixes, HistoryAccessOption historyAccessOption,
            SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
        ensureNotNullOrEmpty(uniformPathPrefixes);

        MetricDirectoryIndex metricDirectoryIndex = openMetricDirectoryIndex(historyAccessOption);
        List<MetricDirectoryEntry> metricDirectoryEntriesForPrefixes = metricDirectoryIndex
                .getValues(uniformPathPrefixes);
        // Copied so the trailing slashes added below never reach the caller's list, which may also
        // be unmodifiable.
        uniformPathPrefixes = new ArrayList<>(uniformPathPrefixes);

        List<MetricDirectoryEntry> metricDirectoryEntries = new ArrayList<>();
        for (int i = 0; i < uniformPathPrefixes.size(); i++) {
            // Results of getValues are read by position, one per prefix in the same order.
            MetricDirectoryEntry metricDirectoryEntry = metricDirectoryEntriesForPrefixes.get(i);
            // A non-root entry with children is kept itself and its prefix gets a trailing slash,
            // so "src/main" becomes "src/main/" and the search below finds its descendants but not
            // a sibling like "src/main2"; other prefixes stay unchanged.
            if (!metricDirectoryEntry.getUniformPath().isEmpty() && metricDirectoryEntry.hasChildren()) {
                metricDirectoryEntries.add(metricDirectoryEntry);
                uniformPathPrefixes.set(i, StringUtils.ensureEndsWith(uniformPathPrefixes.get(i), "/"));
            }
        }

        // Entries under the prefixes come from the second list of the index result and follow the
        // directory entries collected above.
        metricDirectoryEntries.addAll(metricDirectoryIndex.getEntriesStartingWith(uniformPathPrefixes).getSecondList());
        return metricDirectoryEntries;
    }
}
