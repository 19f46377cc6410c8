/*
 * Provides shared logic for metrics that are defined by stored queries. A path under the
 * subclass's prefix names a stored query: getMetricDescriptorForPath strips the prefix and looks
 * the query up, and getIssueIds either returns every key (root path) or evaluates that query at a
 * timestamp against a history index. getMetricDirectoryEntries walks each requested prefix,
 * computing entries for its children and then for the prefix itself. extractMetricHistory turns a
 * per-timestamp count into trend entries. Subclasses supply the metric name, prefixes, stored
 * query index and history index, and may extend the schema built by createMetricSchema.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import jakarta.ws.rs.BadRequestException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.resource.resolution_strategy.IResourceResolutionStrategy;
import org.solmerio.engine.service.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for retrieval strategies based on stored queries. It supports all query-based metrics. The processing
 * differs between metrics depending on whether requirements or issues are addressed.
 * 
 */
public abstract class StoredQueryMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase
        implements IMetricRetrievalStrategy {

    /**
     * Used only to report failed query evaluation in getIssueIds.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Schema aware storage system for the project */
    protected final SchemaAwareStorageSystem projectStorageSystem;

    /** Constructor */
    protected StoredQueryMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
        this.projectStorageSystem = projectStorageSystem;
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
            throws StorageException {
        // Opens the project's metric directory index named "metrics-dir" at the given history
        // point.
        return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) {
        // The schema is rebuilt on each call and searched by exact name. An unknown name yields
        // null rather than an exception.
        MetricDirectorySchema schema = getMetricDirectorySchema(null);
        return schema.getEntries().stream().filter(entry -> entry.getName().equals(metricName)).findFirst()
                .orElse(null);
    }

    @Override
    public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
            HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException {
        // The prefix list goes through the inherited check before any index is touched.
        ensureNotNullOrEmpty(uniformPathPrefixes);
        List<MetricDirectoryEntry> entries = new ArrayList<>();

        // Process each prefix
        for (String uniformPathPrefix : uniformPathPrefixes) {
            // Each prefix string is converted to a UniformPath and gets the resolution strategy
            // for that path, which reports the child paths below it.
            UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathPrefix);
            IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
                    .getStrategy(uniformPath, projectStorageSystem);

            // Determine issue paths based on child types
            List<String> issuePaths = new ArrayList<>(
                    resourceResolutionStrategy.getResourceChildTypesForPath(uniformPath, true, null).keySet());

            // Calculate entries for each issue path
            for (String issuePath : issuePaths) {
                MetricDirectoryEntry metricDirectoryEntry = getMetricDirectoryEntry(
                        UniformPathCompatibilityUtil.convert(issuePath), historyAccessOption, globalStorageSystem,
                        currentUser);
                // A null entry means the child's query was unknown or could not be parsed. It is
                // left out, so one bad query does not drop the rest of the listing.
                if (metricDirectoryEntry != null) {
                    entries.add(metricDirectoryEntry);
                }
            }

            // Process root entry
            MetricDirectoryEntry rootEntry = getMetricDirectoryEntry(uniformPath, historyAccessOption,
                    globalStorageSystem, currentUser);
            addRootEntry(entries, rootEntry);
        }
        return entries;
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) {
        // Both schema accessors ignore the history option and return a newly built schema, so the
        // schema is the same at every point in history.
        return createMetricSchema();
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectorySchema getMetricDirectorySchema() {
        return createMetricSchema();
    }

    /** {@inheritDoc} */
    @Override
    public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
            CommitDescriptor start, CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem,
            User currentUser) throws StorageException {
        // Default history: one count per timestamp from start to end, evaluated with the history
        // index as of the end commit. An unknown query path throws IllegalArgumentException to the
        // caller.
        StoredQueryDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, getStoredQueryIndex(),
                getPathPrefixWithSeparator());

        return convertIssueTrend(QueryableEntityUtils.getIssueTrend(
                getHistoryIndex(end), projectStorageSystem, globalStorageSystem, metricDescriptor.getQuery(),
                start.getTimestamp(), end.getTimestamp(), currentUser));
    }

    /**
     * Gets the metric descriptor for the path. If the metric is not known, an exception will be thrown
     * 
     * @param uniformPath
     *            uniform path of the stored query
     * @param pathWithSeparator
     *            prefix including separator that is stripped from the path
     */
    protected static StoredQueryDescriptor getMetricDescriptorForPath(UniformPath uniformPath,
            SerializationBasedValueIndex<StoredQueryDescriptor> metricIndex, String pathWithSeparator)
            throws StorageException {
        // For example, with pathWithSeparator "queries/", the path "queries/open" looks up the
        // stored query under the key "open".
        String queryPath = StringUtils.stripPrefix(uniformPath.toString(), pathWithSeparator);
        StoredQueryDescriptor metricDescriptor = metricIndex.getValue(queryPath);
        // getIssueIds catches this exception and returns null. The extractMetricHistory methods
        // let it propagate.
        if (metricDescriptor == null) {
            throw new IllegalArgumentException("Unknown metric: " + uniformPath);
        }
        return metricDescriptor;
    }

    /** Converts a PairList to a List. */
    private static List<TrendIndexBase.TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
        // Each (timestamp, count) pair becomes a trend entry whose value array holds a single
        // element, matching the basic metric at schema position 0.
        List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<TrendIndexBase.TrendEntry<Object[]>>();
        for (int i = 0; i < trend.size(); i++) {
            TrendIndexBase.TrendEntry<Object[]> trendEntry = new TrendIndexBase.TrendEntry<Object[]>(trend.getFirst(i),
                    new Object[] { trend.getSecond(i) });
            result.add(trendEntry);
        }
        return result;
    }

    /**
     * Gets the {@link MetricDirectoryEntry} object.
     * 
     */
    protected static MetricDirectoryEntry getMetricDirectoryEntry(List<String> issueIds, UniformPath uniformPath,
            int metricDirectoryEntryTotalSize) {
        // Only slot 0, the basic count, is filled here. With size 1, as in the test query
        // strategy, that is the whole row; any other slots keep whatever the constructor sets.
        MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath.toString(), metricDirectoryEntryTotalSize);
        entry.setValue(0, (double) issueIds.size());
        return entry;
    }

    /**
     * Gets the issue IDs for the specified {@link UniformPath}.
     */
    protected <T, I extends Serializable> List<String> getIssueIds(UniformPath uniformPath, long timestamp,
            SerializationBasedValueIndex<I> itemIndex, KeyedObjectIndexBase<T> historyIndex,
            SerializationBasedValueIndex<StoredQueryDescriptor> metricIndex,
            SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
        // Adapts the item index to the key supplier of the general overload, so the root path
        // lists all keys of that index.
        return getIssueIds(uniformPath, timestamp, itemIndex::getAllKeys, historyIndex, metricIndex, globalStorageSystem,
                currentUser);
    }

    /**
     * Gets the issue IDs for the specified {@link UniformPath}.
     */
    protected <T> List<String> getIssueIds(UniformPath uniformPath, long timestamp,
            CollectionUtils.SupplierWithException<List<String>, StorageException> allKeySupplier,
            KeyedObjectIndexBase<T> historyIndex, SerializationBasedValueIndex<StoredQueryDescriptor> metricIndex,
            SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
        try {
            // The root path stands for all items, so no query is run and the full key list is
            // returned directly.
            if (uniformPath.isRoot()) {
                return allKeySupplier.get();
            } else {
                StoredQueryDescriptor storedQueryDescriptor = getMetricDescriptorForPath(uniformPath, metricIndex,
                        getPathPrefixWithSeparator());
                return getIssueIds(storedQueryDescriptor.getQuery(), timestamp, globalStorageSystem, currentUser,
                        historyIndex);
            }
        } catch (QueryParsingException | IllegalArgumentException e) {
            LOGGER.warn("Metric query evaluation failed: " + e);
        }
        return null;
    }

    private <T> List<String> getIssueIds(String query, long timestamp, SchemaAwareStorageSystem globalStorageSystem,
            User currentUser, KeyedObjectIndexBase<T> index) throws StorageException, QueryParsingException {
        try {
            // The query results are returned unchanged, as the identity function is used as the
            // mapping.
            return QueryableEntityUtils.runIssueQuery(index, query, timestamp, projectStorageSystem,
                    globalStorageSystem, currentUser, Function.identity());
        } catch (QueryCompilationException e) {
            // A compile error becomes an HTTP 400 response that carries the compiler's message.
            // Parse errors are passed to the caller as QueryParsingException.
            throw new BadRequestException("Could not process query. " + e.getMessage(), e);
        }
    }

    /**
     * Create the metric schema. Override this method to add additional metric schema entries.
     */
    protected MetricDirectorySchema createMetricSchema() {
        // The basic count comes first. Overriding classes call this method and append their
        // entries, so value position 0 stays the count written by getMetricDirectoryEntry and
        // convertIssueTrend.
        MetricDirectorySchema schema = new MetricDirectorySchema();
        schema.addEntry(new MetricDirectorySchemaEntry(getBasicMetricName(), "Number of issues matching the criteria",
                MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
                EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));
        return schema;
    }

    /** Returns the base name for the basic metric. */
    protected abstract String getBasicMetricName();

    /** Returns the path prefix */
    protected abstract String getPathPrefix();

    /** Returns the path prefix including a path separator. */
    protected abstract String getPathPrefixWithSeparator();

    /** Returns the stored query index. */
    protected abstract SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException;

    /** Returns the history index. */
    protected abstract <T> IKeyedObjectIndex<T> getHistoryIndex(CommitDescriptor commit) throws StorageException;

}
