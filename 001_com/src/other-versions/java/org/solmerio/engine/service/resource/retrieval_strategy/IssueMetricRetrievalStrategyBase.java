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
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for all metric retrieval strategies that refer to issue metrics described by
 * {@link IssueMetricDescriptor}s.
 */
public abstract class IssueMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements
		IMetricRetrievalStrategy {

	protected final SchemaAwareStorageSystem projectStorageSystem;

	/** Creates a new instance of this strategy. */
	protected IssueMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) {
		// A new one-entry schema is built on every call, and the history access option is ignored.
		return createMetricSchema();
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) {
		// The metric name is ignored, so any name returns the issue count entry. Passing null is
		// fine because the schema does not use the option.
		return getNumberOfIssuesDirectorySchemaEntry(getMetricDirectorySchema(null));
	}

	/**
	 * This method retrieves the {@link IssueMetricDescriptor} for the given uniform path. The uniform path has to
	 * denote a specific metric below the given path prefix. The method fails with a {@link BadRequestException} if
	 * there is no metric for the given path.
	 */
	protected static IssueMetricDescriptor getMetricDescriptorForPath(UniformPath uniformPath,
			SerializationBasedValueIndexBase<IssueMetricDescriptor> metricIndex, String pathWithSeparator)
			throws BadRequestException, StorageException {
		String queryPath = StringUtils.stripPrefix(uniformPath.toString(), pathWithSeparator);
		IssueMetricDescriptor metricDescriptor = metricIndex.getValue(queryPath);
		// An unknown metric throws BadRequestException. getMetricDirectoryEntry turns this into
		// null, while extractMetricHistory lets it reach its caller.
		if (metricDescriptor == null) {
			throw new BadRequestException("Unknown metric: " + uniformPath);
		}
		return metricDescriptor;
	}

	/**
	 * Convenience method for converting the trend information from the lib to entities we use.
	 */
	protected static List<TrendIndexBase.TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			// Each pair keeps its first value as the entry key and wraps the count in a
			// one-element array, matching schema position 0. An empty trend gives an empty list.
			TrendIndexBase.TrendEntry<Object[]> trendEntry = new TrendIndexBase.TrendEntry<>(trend.getFirst(i),
					new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;
	}

	/**
	 * Method that just enables us to query the root issue index (if necessary) and the defined metric index. If the
	 * uniform path does not refer to a valid issue metric, null is returned.
	 */
	protected <T extends Serializable> MetricDirectoryEntry getMetricDirectoryEntry(
			SerializationBasedValueIndexBase<T> issueIndex,
			SerializationBasedValueIndexBase<IssueMetricDescriptor> metricIndex,
			KeyedObjectIndexBase<T> historyIndex, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		// One trailing "/" is removed so that the entry path matches the stored key.
		String path = StringUtils.stripSuffix(uniformPath.toString(), "/");
		try {
			// if root path is given, return the number of issues instead
			if (uniformPath.isRoot()) {
				// For the root, the value is the number of keys in the issue index. No query is
				// run and the history access option is not used.
				return convertIssueValue(path, issueIndex.getAllKeys().size());
			}
			// For non-root paths historyAccessOption must not be null, because its timestamp is
			// read here.
			return getIssueMetricEntry(path, historyAccessOption.getTimestampOrNow(), historyIndex, metricIndex,
					globalStorageSystem, currentUser);
		} catch (BadRequestException e) {
			// unknown metrics or invalid queries yield no entry
		}
		return null;
	}

	/**
	 * Returns the {@link MetricDirectoryEntry} for the metric entry referenced by the given path, which has to point
	 * into the metric tree.
	 * 
	 * @param uniformPath
	 *            uniform path of the metric entry. If the path does not point to a metric, a
	 *            {@link BadRequestException} is thrown
	 * @param timestamp
	 *            timestamp of the requested metric
	 * @return {@link MetricDirectoryEntry} for the metric referenced by the uniform path.
	 */
	private <T> MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			KeyedObjectIndexBase<T> historyIndex, SerializationBasedValueIndexBase<IssueMetricDescriptor> metricIndex,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws BadRequestException,
			StorageException {
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(
				UniformPathCompatibilityUtil.convert(uniformPath), metricIndex, getPathPrefixWithSeparator());
		try {
			return convertIssueValue(uniformPath, getIssueCount(metricDescriptor.getQuery(), timestamp,
					globalStorageSystem, currentUser, historyIndex));
		} catch (QueryParsingException e) {
			// Parse errors become BadRequestException so that getMetricDirectoryEntry returns null
			// for them too.
			throw new BadRequestException("Could not generate query: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts an (e.g. conditionally calculated) issue value into an appropriate {@link MetricDirectoryEntry}.
	 */
	private static MetricDirectoryEntry convertIssueValue(String uniformPath, double issueCount) {
		// There is one value slot, and position 0 holds the issue count to match the one-entry
		// schema.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, 1);
		entry.setValue(0, issueCount);
		return entry;
	}

	/**
	 * Calculates the number of issues that match the given query at the given timestamp.
	 */
	private <T> double getIssueCount(String query, long timestamp, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser, KeyedObjectIndexBase<T> index) throws BadRequestException, StorageException,
			QueryParsingException {
		try {
			// The count is the size of the query result, widened to double.
			return IssueMetricQueryUtils.runIssueQuery(index, query, timestamp,
					projectStorageSystem, globalStorageSystem, currentUser).size();
		} catch (QueryCompilationException e) {
			// Compilation errors are mapped like parse errors, so a bad query never yields a
			// partial count.
			throw new BadRequestException("Could not process query. " + e.getMessage(), e);
		}
	}

	/** Creates the metric schema for this class. */
	private MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		// This is the only entry, so it sits at position 0, which
		// getNumberOfIssuesDirectorySchemaEntry and convertIssueValue rely on.
		schema.addEntry(new MetricDirectorySchemaEntry(getMetricName(), "Number of issues matching the criteria",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));

		return schema;
	}

	/** Utility method to get the first {@link MetricDirectorySchemaEntry}. */
	private static MetricDirectorySchemaEntry getNumberOfIssuesDirectorySchemaEntry(
			MetricDirectorySchema issueMetricSchema) {
		// Position 0 is always present because createMetricSchema adds exactly one entry.
		return issueMetricSchema.getEntry(0);
	}

	/**
	 * Returns the name of the metric returned by the strategy.
	 */
	protected abstract String getMetricName();

	/**
	 * Returns the path prefix.
	 */
	protected abstract String getPathPrefix();

	/**
	 * Returns the path prefix with the path separator appended.
	 */
	protected abstract String getPathPrefixWithSeparator();
}
