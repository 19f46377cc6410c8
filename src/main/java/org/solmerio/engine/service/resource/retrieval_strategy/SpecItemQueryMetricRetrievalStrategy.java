/*
 * Computes requirement (spec item) metrics for stored queries: the number of matched spec items,
 * the number of test references to them and a coverage value. For a single point in time,
 * getMetricDirectoryEntry resolves the item IDs through the inherited getIssueIds, reads their
 * code references and packs the counts into a SpecItemTrendItem. For history, extractMetricHistory
 * gets one SpecItemTrendItem per timestamp from QueryableEntityUtils. Both paths pass through
 * getMetricValues, whose three values must stay in the same order as the entries of
 * createMetricSchema.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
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

/**
 * An {@link StoredQueryMetricRetrievalStrategyBase} for requirement imports.
 * 
 */
public class SpecItemQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

    /** Constructor */
    public SpecItemQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    /** {@inheritDoc} */
    @Override
    protected MetricDirectorySchema createMetricSchema() {
        // The inherited schema contributes the basic count entry, named "Spec Items" via
        // getBasicMetricName, at position 0. The two entries added here therefore take positions 1
        // and 2, matching the array built by getMetricValues.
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

    /** {@inheritDoc} */
    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
            SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {

        // The item, history and query indexes are opened with a null history option. The code
        // reference index in getSpecItemTrendItem is opened with historyAccessOption, and the
        // query itself is evaluated at historyAccessOption's timestamp.
        SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, null);
        SpecItemHistoryIndex specItemHistoryIndex = projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class,
                null);
        SpecItemQueryIndex specItemQueryIndex = projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);

        // For the root path, all keys of the spec item index are returned as strings. For any
        // other path, the stored query named by the path runs against the history index at the
        // requested timestamp, or now if none is set.
        List<String> specItemIds = getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(), specItemIndex::getAllKeysAsString, specItemHistoryIndex,
                specItemQueryIndex, globalStorageSystem, currentUser);
        // Null means the query name was unknown or the query failed to parse, which the base class
        // has already logged. getMetricDirectoryEntries does not add a null result for a child
        // path.
        if (specItemIds == null) {
            return null;
        }

        // Example: 4 matched items with 6 test references in total give the values [4.0, 6.0,
        // coverage]. The coverage comes from SpecItemMetricCalculator, using the tested-item count
        // and 4.
        Object[] metricValues = getMetricValues(getSpecItemTrendItem(historyAccessOption, specItemIds));

        return new MetricDirectoryEntry(uniformPath.toString(), metricValues);
    }
    
    /** {@inheritDoc} */
    @Override
    protected String getBasicMetricName() {
        return "Spec Items";
    }

    /** {@inheritDoc} */
    @Override
    protected String getPathPrefix() {
        return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    protected String getPathPrefixWithSeparator() {
        return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX_WITH_SEPARATOR;
    }

    /** {@inheritDoc} */
    @Override
    protected SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
        return projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);
    }

    /** {@inheritDoc} */
    @Override
    protected SpecItemHistoryIndexAggregation getHistoryIndex(CommitDescriptor commit) throws StorageException {
        return SpecItemHistoryIndexAggregation.of(projectStorageSystem, commit);
    }

    /** {@inheritDoc} */
    @Override
    public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
            CommitDescriptor start, CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem,
            User currentUser) throws StorageException {
        // Replaces the base implementation, which yields only one count per timestamp, with the
        // three-value rows this schema needs. An unknown query path raises
        // IllegalArgumentException here, because unlike in getIssueIds nothing catches it.
        StoredQueryDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, getStoredQueryIndex(),
                getPathPrefixWithSeparator());

        // The trend is read through the history index as of the end commit and covers the
        // timestamps from start to end. Each pair holds a timestamp and the item counts at that
        // point.
        PairList<Long, SpecItemTrendItem> specItemTrend = QueryableEntityUtils.getSpecItemTrend(
                getHistoryIndex(end), projectStorageSystem, globalStorageSystem, metricDescriptor.getQuery(),
                start.getTimestamp(), end.getTimestamp(), currentUser);

        List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>();

        for (Pair<Long, SpecItemTrendItem> trendEntry : specItemTrend) {
            Object[] metricValues = getMetricValues(trendEntry.getSecond());

            result.add(new TrendIndexBase.TrendEntry<Object[]>(trendEntry.getFirst(), metricValues));
        }

        return result;
    }
    
    /**
     * Turns one trend item into a metric row, with every value stored as a double. The order
     * (count, test references, coverage) must follow createMetricSchema.
     */
    private static Object[] getMetricValues(SpecItemTrendItem trendItem){
        double specItemCount = trendItem.specItemCount;
        double testCountMetric = trendItem.testReferencesCount;
        double specItemCoverageCount = SpecItemMetricCalculator.computeSpecItemCoverageMetric(trendItem.testedItemsCount,
                trendItem.specItemCount);
        return new Object[] { specItemCount, testCountMetric, specItemCoverageCount };
    }

    /** Generates a {@link SpecItemTrendItem} from the indexes. */
    private SpecItemTrendItem getSpecItemTrendItem(HistoryAccessOption historyAccessOption, List<String> specItemIds)
            throws StorageException {
        // Code references are read at the same history point as the requested entry, so the counts
        // reflect the references present at that point.
        SpecItemCodeReferenceIndex specItemCodeReferenceIndex = projectStorageSystem
                .openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOption);
        int specItemCount = specItemIds.size();
        // References for all IDs are fetched in one call. The calculator derives the reference
        // total from these lists, and the tested-item count from the IDs together with the lists.
        List<ArrayList<SpecItemCodeReference>> codeReferences = specItemCodeReferenceIndex.getValues(specItemIds);

        long testCountMetric = SpecItemMetricCalculator.computeSpecItemTestCountMetric(codeReferences);
        int testedItemsCount = SpecItemMetricCalculator.computeTestedItemsCount(specItemIds, codeReferences);

        return new SpecItemTrendItem(specItemCount, testCountMetric, testedItemsCount);
    }

}
