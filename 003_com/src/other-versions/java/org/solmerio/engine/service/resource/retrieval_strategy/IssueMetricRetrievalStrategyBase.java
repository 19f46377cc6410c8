/*
 * Serves issue-count metrics as metric directory entries. The schema built in createMetricSchema
 * has one numeric SUM entry named by getMetricName, so every entry carries exactly one value, a
 * number of issues. getMetricDirectoryEntries takes each requested prefix, lists its child issue
 * paths through a resolution strategy, builds an entry for each child and then for the prefix
 * itself. The generic getMetricDirectoryEntry counts all keys of the issue index for the root
 * path. For other paths it looks up the metric's query by path and counts the query's matches at
 * the requested time. Subclasses supply the metric name and the path prefixes.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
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
 * Base class for metric retrieval from issues (i.e. issue index).
 * The metric directory schema has a single entry named by the subclass; metric directory entries have as value
 * the number of issues matching the query of the metric.
 */
public abstract class IssueMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase
		implements IMetricRetrievalStrategy {

	/** {@link SchemaAwareStorageSystem} of the current project. */
	protected final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	protected IssueMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
		// Used both to open the metrics-dir index and as the project storage passed to every issue
		// query in getIssueCount.
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The path is ignored: every path opens the same "metrics-dir" project index, differing
		// only in history access.
		return (MetricDirectoryIndex) projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccessOption);
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) {
		// The history access option does not affect the result; a new schema instance is built on
		// each call.
		return createMetricSchema();
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema() {
		// Same schema as the overload above, built afresh.
		return createMetricSchema();
	}

	/** {@inheritDoc}
	 * Always returns the number-of-issues entry, regardless of the metric name. */
	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) {
		// Passing null is fine because the history access is ignored; entry 0 is the only entry
		// createMetricSchema adds.
		return getNumberOfIssuesDirectorySchemaEntry(getMetricDirectorySchema(null));
	}

	/** {@inheritDoc}
	 * For each prefix, returns the entries of all child issue paths, followed by the root entry of the prefix. */
	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException {
		// Fails fast before any index is touched when no prefixes are given.
		ensureNotNullOrEmpty(uniformPathPrefixes);
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		for (String uniformPathPrefix : uniformPathPrefixes) {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathPrefix);

			// The strategy is chosen per prefix, so different prefixes in one request may resolve
			// children differently.
			IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
					.getStrategy(uniformPath, projectStorageSystem);
			// Only the keys of the returned child-type map are used, copied into a list as the
			// issue paths to evaluate.
			List<String> issuePaths = new ArrayList<>(
					resourceResolutionStrategy.getResourceChildTypesForPath(uniformPath, true, null).keySet());
			for (String issuePath : issuePaths) {
				MetricDirectoryEntry metricDirectoryEntry =
						getMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(issuePath),
								historyAccessOption, globalStorageSystem, currentUser);
				// A null entry means an unknown metric or an invalid query for that child; it is
				// skipped rather than failing the request.
				if (metricDirectoryEntry != null) {
					entries.add(metricDirectoryEntry);
				}
			}
			// Add root entry
			MetricDirectoryEntry rootEntry = getMetricDirectoryEntry(uniformPath, historyAccessOption,
					globalStorageSystem, currentUser);
			// The root entry for each prefix is added after that prefix's children, through
			// addRootEntry.
			addRootEntry(entries, rootEntry);
		}
		return entries;
	}

	protected static IssueMetricDescriptor getMetricDescriptorForPath(UniformPath uniformPath,
			SerializationBasedValueIndex<IssueMetricDescriptor> metricIndex, String pathWithSeparator)
			throws BadRequestException, StorageException {
		// For example, "issues/query/open" with the separator prefix "issues/query/" yields the
		// lookup key "open".
		String queryPath = StringUtils.stripPrefix(uniformPath.toString(), pathWithSeparator);
		IssueMetricDescriptor metricDescriptor = metricIndex.getValue(queryPath);
		// This exception is caught in getMetricDirectoryEntry, where it turns into a null entry.
		if (metricDescriptor == null) {
			throw new BadRequestException("Unknown metric: " + uniformPath);
		}
		return metricDescriptor;
	}

	/**
	 * Each (timestamp, value) pair becomes a trend entry whose value is a one-element array,
	 * matching the single-entry schema; (1000, 3.0) becomes an entry at 1000 holding [3.0].
	 */
	protected static List<TrendIndexBase.TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			TrendIndexBase.TrendEntry<Object[]> trendEntry = new TrendIndexBase.TrendEntry<>(trend.getFirst(i),
					new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;
	}

	protected <T extends Serializable> MetricDirectoryEntry getMetricDirectoryEntry(
			SerializationBasedValueIndex<T> issueIndex,
			SerializationBasedValueIndex<IssueMetricDescriptor> metricIndex,
			KeyedObjectIndexBase<T> historyIndex, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException {
		// A trailing slash is dropped so that "issues/query/open/" and "issues/query/open" produce
		// the same entry path and descriptor key.
		String path = StringUtils.stripSuffix(uniformPath.toString(), "/");
		try {
			// The root needs no query: its value is the total number of keys in the issue index,
			// and the timestamp plays no part.
			if (uniformPath.isRoot()) {
				return convertIssueValue(path, issueIndex.getAllKeys().size());
			} else {
				// Non-root paths are counted at the requested history timestamp, or at the current
				// time if none is set.
				return getIssueMetricEntry(path, historyAccessOption.getTimestampOrNow(), historyIndex, metricIndex,
						globalStorageSystem, currentUser);
			}
		} catch (BadRequestException e) {
			// Unknown metrics or invalid queries yield no entry
			return null;
		}
	}

	private <T> MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			KeyedObjectIndexBase<T> historyIndex, SerializationBasedValueIndex<IssueMetricDescriptor> metricIndex,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws BadRequestException, StorageException {
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(UniformPathCompatibilityUtil.convert(uniformPath),
				metricIndex, getPathPrefixWithSeparator());

		try {
			// A parse failure is rethrown as BadRequestException so the caller's catch yields a
			// null entry instead of an error.
			return convertIssueValue(uniformPath, getIssueCount(metricDescriptor.getQuery(), timestamp,
					globalStorageSystem, currentUser, historyIndex));
		} catch (QueryParsingException e) {
			throw new BadRequestException("Could not generate query: " + e.getMessage(), e);
		}
	}

	private static MetricDirectoryEntry convertIssueValue(String uniformPath, double issueCount) {
		// One value slot; index 0 lines up with the only schema entry.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, 1);
		entry.setValue(0, issueCount);
		return entry;
	}

	private <T> double getIssueCount(String query, long timestamp, SchemaAwareStorageSystem globalStorageSystem, User currentUser,
			KeyedObjectIndexBase<T> index)
			throws BadRequestException, StorageException, QueryParsingException {

		try {
			// The count is the size of the result list; a compilation error is mapped to
			// BadRequestException just like a parse error.
			return IssueMetricQueryUtils.runIssueQuery(index, query, timestamp, projectStorageSystem,
					globalStorageSystem, currentUser).size();
		} catch (QueryCompilationException e) {
			throw new BadRequestException("Could not process query. " + e.getMessage(), e);
		}
	}

	private MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		// SUM aggregation means the counts of several entries are added together when aggregated.
		schema.addEntry(new MetricDirectorySchemaEntry(getMetricName(), "Number of issues matching the criteria",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));
		return schema;
	}

	private static MetricDirectorySchemaEntry getNumberOfIssuesDirectorySchemaEntry(
			MetricDirectorySchema issueMetricSchema) {
		// Index 0 is valid because createMetricSchema adds exactly one entry.
		return issueMetricSchema.getEntry(0);
	}

	/**
	 * Names the sole schema entry built in createMetricSchema.
	 */
	protected abstract String getMetricName();

	/** Prefix for the metric entries (e.g. issues/query), no trailing / */
	protected abstract String getPathPrefix();

	/** Prefix with separator for the metric entries (e.g. issues/query/). */
	protected abstract String getPathPrefixWithSeparator();
}
