/*
 * Serves metrics whose values are counts of entities matching stored queries.
 * getMetricDirectoryEntries walks the resource tree below each requested prefix through
 * getIssueQueryPaths, asks the subclass's getMetricDirectoryEntry for each non-container path, and
 * then adds the entry for the prefix itself. Entry values come from getIssueIds: at the root it
 * returns every key of an item index, and elsewhere it strips the subclass's path prefix, looks up
 * the stored query and runs it through QueryableEntityUtils. extractMetricHistory looks up the
 * query the same way but turns its trend into generic trend entries. Subclasses supply the metric
 * name, the path prefixes, the query index and the history index.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.BadRequestException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.resource.utils.EResourceType;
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
 * {@link IMetricRetrievalStrategy} for metrics which are defined as stored queries.
 */
public abstract class StoredQueryMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements IMetricRetrievalStrategy {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	protected StoredQueryMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	/** Opens the {@link MetricDirectoryIndex} for the given history access option. */
	@Override
	public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) {
		// The schema is rebuilt on every call and the null history option is ignored. The search
		// is an exact name match, so only the name from getBasicMetricName finds an entry; any
		// other name yields null.
		return getMetricDirectorySchema(null).getEntries().stream().
				filter(entry -> entry.getName().equals(metricName)).
				findFirst().
				orElse(null);
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes, HistoryAccessOption historyAccessOption)
			throws StorageException {
		ensureNotNullOrEmpty(uniformPathPrefixes);
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		for (String uniformPathPrefix : uniformPathPrefixes) {
			// The resolution strategy is picked per prefix, so prefixes of different kinds can be
			// mixed in one call.
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathPrefix);
			IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
					.getStrategy(uniformPath, projectStorageSystem);
			Set<UniformPath> issuePaths = getIssueQueryPaths(uniformPath, resourceResolutionStrategy);
			for (UniformPath issuePath : issuePaths) {
				MetricDirectoryEntry metricDirectoryEntry = getMetricDirectoryEntry(issuePath, historyAccessOption);
				// A null entry means the query failed or could not be parsed; such paths are left
				// out instead of failing the whole listing.
				if (metricDirectoryEntry != null) {
					entries.add(metricDirectoryEntry);
				}
			}

			// The prefix's own entry is handed to addRootEntry after its descendants and without a
			// null check.
			MetricDirectoryEntry rootEntry = getMetricDirectoryEntry(uniformPath, historyAccessOption);
			addRootEntry(entries, rootEntry);
		}
		// Entries for several prefixes are appended in input order with no de-duplication, so
		// overlapping prefixes produce repeated entries.
		return entries;
	}

	/**
	 * Returns the queries that must be resolved to determine the metric for a given path.
	 */
	@VisibleForTesting
	static Set<UniformPath> getIssueQueryPaths(UniformPath uniformPath,
			IResourceResolutionStrategy resourceResolutionStrategy) throws StorageException {
		// Worklist traversal: containers wait in containersToProcess, and non-container children
		// are collected. Example: "a" has children "a/b" (container) and "a/q1" (query), and "a/b"
		// has "a/b/q2". The first pass queues "a/b" and collects "a/q1", and the second pass
		// collects "a/b/q2". The starting path itself is never placed in the result.
		Set<UniformPath> result = new HashSet<>();
		Set<UniformPath> containersToProcess = new HashSet<>();
		containersToProcess.add(uniformPath);
		while (!containersToProcess.isEmpty()) {
			// Any container can be taken next; processing order does not matter because the result
			// is a set.
			UniformPath element = CollectionUtils.getAny(containersToProcess);
			Map<String, EResourceType> resourceTypes = resourceResolutionStrategy
					.getResourceChildTypesForPath(element, true,
							null);
			for (Map.Entry<String, EResourceType> resourceTypeEntry : resourceTypes.entrySet()) {
				UniformPath resourcePath = UniformPathCompatibilityUtil.convert(resourceTypeEntry.getKey());
				if (resourceTypeEntry.getValue() == EResourceType.CONTAINER) {
					containersToProcess.add(resourcePath);
				} else {
					result.add(resourcePath);
				}
			}
			// The element is removed only after its children are queued; the loop ends once no
			// container is left.
			containersToProcess.remove(element);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) {
		// The history access option has no effect; every version sees the same one-entry schema.
		return createMetricSchema();
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema() {
		return createMetricSchema();
	}

	/** {@inheritDoc} */
	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		// The descriptor lookup throws IllegalArgumentException for an unknown path, and here
		// nothing catches it, unlike in getIssueIds. The history index is opened at the end
		// commit, and the trend covers the start and end timestamps.
		StoredQueryDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, getStoredQueryIndex(), getPathPrefixWithSeparator());
		return convertIssueTrend(QueryableEntityUtils.getIssueTrend(getHistoryIndex(end), projectStorageSystem, globalStorageSystem,
				metricDescriptor.getQuery(), start.getTimestamp(), end.getTimestamp(), currentUser));

	}

	/** Returns the {@link StoredQueryDescriptor} for a given {@link UniformPath}. */
	protected static StoredQueryDescriptor getMetricDescriptorForPath(UniformPath uniformPath,
			SerializationBasedValueIndex<StoredQueryDescriptor> metricIndex, String pathWithSeparator) throws StorageException {
		// The path is reduced to the query index key by removing the subclass's prefix; with a
		// prefix "q/", the path "q/open" is looked up under "open".
		String queryPath = StringUtils.stripPrefix(uniformPath.toString(), pathWithSeparator);
		StoredQueryDescriptor metricDescriptor = metricIndex.getValue(queryPath);
		if (metricDescriptor == null) {
			// getIssueIds catches this and returns null, while extractMetricHistory lets it
			// propagate to its caller.
			throw new IllegalArgumentException("Unknown metric: " + uniformPath);
		}
		return metricDescriptor;
	}

	/** Converts an issue trend to common trend. */
	private static List<TrendIndexBase.TrendEntry<Object[]>> convertIssueTrend(
			PairList<Long, Double> trend) {
		// Each (timestamp, value) pair becomes a trend entry with a one-element value array, in
		// the trend's order; an empty trend gives an empty list.
		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			TrendIndexBase.TrendEntry<Object[]> trendEntry = new TrendIndexBase.TrendEntry<>(trend.getFirst(i),
					new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;
	}

	/**
	 * Creates a single-value {@link MetricDirectoryEntry} with the given uniformPath and size as well as the size of the resourceIds matching.
	 */
	protected static MetricDirectoryEntry getMetricDirectoryEntry(List<String> issueIds,
			UniformPath uniformPath, int metricDirectoryEntryTotalSize) {
		// The match count is stored in slot 0, the slot of the single schema entry from
		// createMetricSchema; three IDs give 3.0.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath.toString(), metricDirectoryEntryTotalSize);
		entry.setValue(0, (double) issueIds.size());
		return entry;
	}

	/** Retrieves the IDs of all entities that match the filter for the given query */
	protected <T, I extends Serializable> List<String> getIssueIds(
			UniformPath uniformPath, long timestamp,
			SerializationBasedValueIndex<I> itemIndex,
			KeyedObjectIndexBase<T> historyIndex,
			SerializationBasedValueIndex<StoredQueryDescriptor> metricIndex,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
		// Adapts the item index's getAllKeys into a supplier so the root case can be handled by
		// the general overload.
		return getIssueIds(uniformPath, timestamp, itemIndex::getAllKeys, historyIndex,
				metricIndex, globalStorageSystem, currentUser);
	}

	/**
	 * Retrieves the IDs of all issues that match the filter for the given query
	 *
	 * @param allKeySupplier Abstraction for retrieving all keys from the index. Usually an SerializationBasedValueIndex, but it could be more here.
	 */
	protected <T> List<String> getIssueIds(
			UniformPath uniformPath, long timestamp,
			CollectionUtils.SupplierWithException<List<String>, StorageException> allKeySupplier,
			IKeyedObjectIndex<T> historyIndex,
			SerializationBasedValueIndex<StoredQueryDescriptor> metricIndex,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
		try {
			// The root path runs no query and counts every key the supplier returns.
			if (uniformPath.isRoot()) {
				return allKeySupplier.get();
			}
			StoredQueryDescriptor storedQueryDescriptor = getMetricDescriptorForPath(uniformPath, metricIndex, getPathPrefixWithSeparator());
			return getIssueIds(storedQueryDescriptor.getQuery(), timestamp, globalStorageSystem, currentUser, historyIndex);
		} catch (QueryParsingException | IllegalArgumentException e) {
			// Query might contain invalid filter definitions.
			LOGGER.warn("Metric query evaluation failed: " + e);
			// Parse errors and unknown metric paths turn into null, which callers treat as "no
			// entry". Compilation errors are not caught here: the private helper rethrows them as
			// BadRequestException.
			return null;
		}
	}

	/** Uses the {@link QueryableEntityUtils} to build and run the given query. */
	private <T> List<String> getIssueIds(String query,
										 long timestamp,
										 SchemaAwareStorageSystem globalStorageSystem,
										 User currentUser,
										 IKeyedObjectIndex<T> index) throws StorageException, QueryParsingException {
		try {
			// Function.identity() keeps the keys exactly as the query returns them.
			return QueryableEntityUtils.runIssueQuery(
					index, query, timestamp, projectStorageSystem, globalStorageSystem, currentUser, Function.identity());
		} catch (QueryCompilationException e) {
			throw new BadRequestException("Could not process query. " + e.getMessage(), e);
		}
	}

	/**
	 * Declares one numeric metric that is summed when aggregated and flagged as a quality-neutral
	 * size metric; its position matches the slot 0 written by getMetricDirectoryEntry.
	 */
	protected MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry(getBasicMetricName(), "Number of issues matching the criteria",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));
		return schema;
	}

	/** Name of the basic metric. */
	protected abstract String getBasicMetricName();

	/**
	 * Prefix used for metric paths.
	 *
	 * @see #getPathPrefixWithSeparator()
	 */
	protected abstract String getPathPrefix();

	/** The prefix used for metrics which reference stored queries. */
	protected abstract String getPathPrefixWithSeparator();

	/**
	 * Returns the index that stores the query descriptors.
	 */
	protected abstract SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException;

	/** Returns the index that can be used to run queries. */
	protected abstract <T> IKeyedObjectIndex<T> getHistoryIndex(CommitDescriptor end) throws StorageException;

}
