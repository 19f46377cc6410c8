/*
 * Serves metric directory data for issue-like items whose metrics are defined by stored queries.
 * Subclasses supply the descriptor index, the history index, the metric name and the path
 * prefixes. This base strips the separator prefix from a uniform path to find a query descriptor.
 * That descriptor's query is run against the history index, either to list matching item IDs at
 * one timestamp or to build a value trend between two commits. Directory listing walks each
 * requested prefix, asks the subclass for an entry for every child path and then for the prefix
 * itself. The schema built here fixes value slot 0 as the item count.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issues.IssueIndexBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.resource.resolution_strategy.IResourceResolutionStrategy;
import org.solmerio.engine.service.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Shared retrieval strategy implementation for issues and spec items
 */
public abstract class IssueMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements IMetricRetrievalStrategy {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Storage for the project whose indexes this class and its subclasses open; assigned once by
     * the constructor and never replaced.
     */
    protected final SchemaAwareStorageSystem projectStorageSystem;

    protected IssueMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
        super();
        this.projectStorageSystem = projectStorageSystem;
    }

    @Override
    public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
            throws StorageException {
        return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
                historyAccessOption);
    }

    @Override
    public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) {
        // Builds a fresh schema on each call and returns the first entry whose name equals
        // metricName exactly, or null when none matches.
        return getMetricDirectorySchema(null).getEntries().stream()
                .filter(entry -> entry.getName().equals(metricName))
                .findFirst().orElse(null);
    }

    @Override
    public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes, HistoryAccessOption
            historyAccessOption, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException {
        ensureNotNullOrEmpty(uniformPathPrefixes);
        List<MetricDirectoryEntry> entries = new ArrayList<>();

        for (String uniformPathPrefix : uniformPathPrefixes) {
            UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathPrefix);
            // The resolution strategy is picked per prefix from its uniform path, so prefixes in
            // one request can be resolved by different strategies.
            IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory.getStrategy(uniformPath
                    , projectStorageSystem);
            // Only the keys of the child-type map are used; they are the child paths under the
            // prefix, and each is converted back to a UniformPath below.
            List<String> issuePaths =
                    new ArrayList<>(resourceResolutionStrategy.getResourceChildTypesForPath(uniformPath,
                            true, null).keySet());

            for (String issuePath : issuePaths) {
                // Dispatches to the subclass override, which may return null when a child's query
                // cannot be evaluated; such children are left out instead of failing the whole
                // listing.
                MetricDirectoryEntry metricDirectoryEntry = this.getMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(issuePath),
                        historyAccessOption, globalStorageSystem, currentUser);
                if (metricDirectoryEntry != null) {
                    entries.add(metricDirectoryEntry);
                }
            }

            // The prefix itself is evaluated after its children, so for each prefix its child
            // entries come before its own entry. This entry may be null and is handed to
            // addRootEntry unchecked.
            MetricDirectoryEntry rootEntry =
                    this.getMetricDirectoryEntry(uniformPath, historyAccessOption, globalStorageSystem, currentUser);
            addRootEntry(entries, rootEntry);
        }
        return entries;
    }

    @Override
    public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) {
        // The history option is ignored: the schema does not depend on the point in time, and a
        // new instance is built on every call.
        return createMetricSchema();
    }

    @Override
    public MetricDirectorySchema getMetricDirectorySchema() {
        return createMetricSchema();
    }

    @Override
    public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
            CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
        SerializationBasedValueIndex<IssueMetricDescriptor> metricIndex = getMetricIndex();
        // An unknown path throws IllegalArgumentException here; unlike getIssueIds, this method
        // does not catch it, so it reaches the caller.
        IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, metricIndex, getPathPrefixWithSeparator());
        // Only the commit timestamps are passed to the trend query. Each returned (timestamp,
        // value) pair becomes one trend entry.
        return convertIssueTrend(IssueMetricQueryUtils.getIssueTrend(getHistoryIndex(), projectStorageSystem,
                globalStorageSystem, metricDescriptor.getQuery(), start.getTimestamp(), end.getTimestamp(), currentUser));
    }

    /**
     * Fetch the metric descriptor for the given uniformPath from the metric index
     */
    private static IssueMetricDescriptor getMetricDescriptorForPath(UniformPath uniformPath,
            SerializationBasedValueIndex<IssueMetricDescriptor> metricIndex, String pathWithSeparator) throws StorageException {
        // The descriptor key is the path text left after the subclass's separator prefix is
        // stripped, so descriptors are stored without that prefix.
        String queryPath = StringUtils.stripPrefix(uniformPath.toString(), pathWithSeparator);
        IssueMetricDescriptor metricDescriptor = metricIndex.getValue(queryPath);

        // A missing descriptor is reported as IllegalArgumentException, which getIssueIds turns
        // into a logged warning and a null result.
        if (metricDescriptor == null) {
            throw new IllegalArgumentException("Unknown metric: " + uniformPath);
        }
        return metricDescriptor;
    }

    /** Converts an issue trend to a list of trend entries. */
    private static List<TrendIndexBase.TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
        List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>();

        for (int i = 0; i < trend.size(); i++) {
            // Each value is wrapped in a one-element array to fit the Object[] payload; e.g. the
            // pair (1000, 4.0) becomes an entry at 1000 holding [4.0].
            TrendIndexBase.TrendEntry<Object[]> trendEntry =
                    new TrendIndexBase.TrendEntry<>(trend.getFirst(i), new Object[]{trend.getSecond(i)});
            result.add(trendEntry);
        }
        return result;
    }

    /**
     * Creates the metric directory entry for the provided uniformPath
     */
    protected static MetricDirectoryEntry getMetricDirectoryEntry(List<String> issueIds, UniformPath uniformPath,
                                                                  int metricDirectoryEntryTotalSize) {
        // A trailing slash is removed so the entry path has the same form whether or not the
        // caller's path ended in a slash.
        String path = StringUtils.stripSuffix(uniformPath.toString(), "/");
        MetricDirectoryEntry entry = new MetricDirectoryEntry(path, metricDirectoryEntryTotalSize);
        // Slot 0 holds the item count, matching the first entry that createMetricSchema adds; e.g.
        // three IDs give 3.0. Any further slots up to the total size are left for the caller to
        // fill.
        entry.setValue(0, (double) issueIds.size());
        return entry;
    }


    /**
     * @return null in case of exception.
     */
    protected <T extends Serializable> List<String> getIssueIds(UniformPath uniformPath, long timestamp,
                                                                IssueIndexBase<?> issueIndex,
                                                                KeyedObjectIndexBase<T> historyIndex,
                                                                SerializationBasedValueIndex<IssueMetricDescriptor> metricIndex,
                                                                SchemaAwareStorageSystem globalStorageSystem,
                                                                User currentUser) throws StorageException {
        String uniformPathString = uniformPath.toString();
        try {
            // The root path stands for every item. All keys of the issue index are returned
            // without running a query, and the timestamp is not used.
            if (uniformPath.isRoot()) {
                return issueIndex.getAllKeysAsString();
            }

            // Non-root paths resolve to a stored query, which is run against the history index
            // rather than the issue index.
            IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, metricIndex, getPathPrefixWithSeparator());
            return getIssueIds(metricDescriptor.getQuery(), timestamp, globalStorageSystem, currentUser, historyIndex);
        } catch (QueryParsingException | IllegalArgumentException e) {
            // Parsing errors and unknown metrics yield null so callers can skip this path. A
            // QueryCompilationException is instead turned into BadRequestException by the private
            // overload and propagates past this catch.
            LOGGER.warn("Metric query evaluation failed: " + e);
            return null;
        }
    }

    /**
     * Checks if the query's evaluation doesn't break because of a syntax error. If it doesn't, it will return the
     * issue IDs affecting the current metric, which will be later used to build the metric directory entries.
     */
    private <T> List<String> getIssueIds(String query, long timestamp, SchemaAwareStorageSystem globalStorageSystem,
            User currentUser, KeyedObjectIndexBase<T> index)
            throws StorageException, QueryParsingException {
        try {
            // Evaluates the query against the given index as of the timestamp, using both the
            // project and the global storage and the current user.
            return IssueMetricQueryUtils.runIssueQuery(index, query, timestamp, projectStorageSystem, globalStorageSystem, currentUser);
        } catch (QueryCompilationException e) {
            // A query that parses but fails to compile is surfaced to the client as a request
            // error rather than skipped like a parse failure.
            throw new BadRequestException("Could not process query. " + e.getMessage(), e);
        }
    }

    /** creates the schema for this metric type. */
    protected MetricDirectorySchema createMetricSchema() {
        MetricDirectorySchema schema = new MetricDirectorySchema();
        // The count metric is added first so its position lines up with value slot 0. Subclasses
        // append their entries after calling this method. The count is summed when aggregated,
        // marked as a size metric and treated as quality neutral.
        schema.addEntry(new MetricDirectorySchemaEntry(
                getBasicMetricName(),
                "Number of issues matching the criteria",
                MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricValueType.NUMERIC,
                EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));
        return schema;
    }

    /**
     * Get the name of the derived metric
     */
    protected abstract String getBasicMetricName();

    /**
     * Get the '/' separated path form the root to the metric, e.g., issues
     */
    protected abstract String getPathPrefix();

    /**
     * Get the '/#' separated metric path form the metric direction root to the different sub-metrics,
     * e.g., issues/#
     */
    protected abstract String getPathPrefixWithSeparator();

    /**
     * Returns the index holding the metric descriptors
     */
    protected abstract SerializationBasedValueIndex<IssueMetricDescriptor> getMetricIndex() throws StorageException;

    /**
     * Returns the history index of the underlying issues
     */
    protected abstract <T extends MelnevoIssue> IssueHistoryIndexBase<T> getHistoryIndex() throws StorageException;
}
