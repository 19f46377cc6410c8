/*
 * Builds metric directory entries and trend histories for stored spec item queries addressed by
 * uniform paths. The base class resolves a path to its stored query and evaluates it. This
 * subclass extends the metric schema with two columns: test reference count and spec item
 * coverage. `getMetricDirectoryEntry` gets the matching spec item ids at one point in time, counts
 * their test code references into a `SpecItemTrendItem` and flattens that into three values.
 * `extractMetricHistory` instead asks `QueryableEntityUtils` for a series of trend items between
 * two commits and converts each one with the same `getMetricValues`. Both paths therefore stay in
 * step with the schema.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.resource.retrieval_strategy.computation.SpecItemMetricCalculator;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Strategy for retrieving the metric directory entry for a specific spec item query. */
public class SpecItemQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	/** Constructor. */
	public SpecItemQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	@Override
	protected MetricDirectorySchema createMetricSchema() {
		// The base schema comes first and the two spec-item columns are appended after it.
		// `getMetricValues` returns values in the order count, test references, coverage, so
		// adding or reordering entries here means changing that array as well.
		MetricDirectorySchema schema = super.createMetricSchema();
		schema.addEntry(new MetricDirectorySchemaEntry("Test Reference Count",
				"Count of tests referencing the spec items", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD)));
		schema.addEntry(new MetricDirectorySchemaEntry("Spec Item Coverage",
				"The ratio of tested items versus all the available items",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD)));

		return schema;
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, null);
		SpecItemQueryIndex specItemQueryIndex = projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);

		// Unlike the issue strategy, the history index here is an aggregation bound to the
		// requested history access option.
		SpecItemHistoryIndexAggregation historyIndexAggregation = SpecItemHistoryIndexAggregation.of(projectStorageSystem, historyAccessOption);

		List<String> specItemIds = getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(),
				specItemIndex::getAllKeysAsString, historyIndexAggregation, specItemQueryIndex, globalStorageSystem,
				currentUser);

		if (specItemIds == null) {
			return null;
		}

		// The ids are scored against code references from the same point in time that was used to
		// evaluate the query.
		SpecItemTrendItem specItemTrendItem = getSpecItemTrendItem(historyAccessOption,
			specItemIds);
		Object[] metricValues = getMetricValues(specItemTrendItem);
		// The entry is keyed by the path's string form and holds the three values in schema order.
		return new MetricDirectoryEntry(uniformPath.toString(), metricValues);
	}

	@Override
	protected String getBasicMetricName() {
		return "Spec Items";
	}

	@Override
	protected String getPathPrefix() {
		return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX;
	}

	@Override
	protected String getPathPrefixWithSeparator() {
		return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX_WITH_SEPARATOR;
	}

	@Override
	protected SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);
	}

	@Override
	protected SpecItemHistoryIndexAggregation getHistoryIndex(CommitDescriptor commit) throws StorageException {
		return SpecItemHistoryIndexAggregation.of(projectStorageSystem, commit);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// The stored query for the path is looked up by the prefix with its separator, as in the
		// base class.
		StoredQueryDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, getStoredQueryIndex(),
				getPathPrefixWithSeparator());
		// The history index is taken at the end commit, and the query is evaluated for each
		// recorded point between the start and end timestamps.
		PairList<Long, SpecItemTrendItem> specItemTrend = QueryableEntityUtils.getSpecItemTrend(getHistoryIndex(end),
				projectStorageSystem, globalStorageSystem, metricDescriptor.getQuery(), start.getTimestamp(),
				end.getTimestamp(),
				currentUser);

		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>();
		for (Pair<Long, SpecItemTrendItem> trendEntry : specItemTrend) {
			Object[] metricValues = getMetricValues(trendEntry.getSecond());
			// Each pair's first element is its timestamp and becomes the trend entry's time key.
			result.add(new TrendIndexBase.TrendEntry<>(trendEntry.getFirst(), metricValues));
		}

		return result;
	}

	/**
	 * The counts are widened to double so that single entries and trend entries share one numeric
	 * type. For example, a trend item with 10 spec items, 25 test references and 4 tested items
	 * becomes {10.0, 25.0, c}, where c is whatever the calculator returns for 4 tested out of 10.
	 */
	private static Object[] getMetricValues(SpecItemTrendItem trendItem) {
		double specItemCount = trendItem.specItemCount;
		double testCountMetric = trendItem.testReferencesCount;
		double specItemCoverageCount = SpecItemMetricCalculator
				.computeSpecItemCoverageMetric(trendItem.testedItemsCount, trendItem.specItemCount);
		return new Object[]{specItemCount, testCountMetric, specItemCoverageCount};
	}

	private SpecItemTrendItem getSpecItemTrendItem(HistoryAccessOption historyAccessOption, List<String> specItemIds)
			throws StorageException {
		// The code reference index is opened at the same history access option, so the references
		// match the queried point in time.
		SpecItemCodeReferenceIndex specItemCodeReferenceIndex = projectStorageSystem
				.openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOption);
		// The item count is simply the number of ids the query returned, duplicates included.
		int specItemCount = specItemIds.size();
		// Reference lists are fetched for all ids in one call; both calculators take these lists
		// together with the ids.
		List<ArrayList<SpecItemCodeReference>> codeReferences = specItemCodeReferenceIndex.getValues(specItemIds);
		long testCountMetric = SpecItemMetricCalculator.computeSpecItemTestCountMetric(codeReferences);
		int testedItemsCount = SpecItemMetricCalculator.computeTestedItemsCount(specItemIds, codeReferences);
		return new SpecItemTrendItem(specItemCount, testCountMetric, testedItemsCount);
	}
}
