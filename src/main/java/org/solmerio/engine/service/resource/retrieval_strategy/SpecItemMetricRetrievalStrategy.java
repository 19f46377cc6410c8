/*
 * Counts spec items for each metric path and adds two test-related values per entry. The base
 * class finds the spec item IDs for a path through the spec item indexes supplied here. The entry
 * gets the count in slot 0, the number of referencing tests in slot 1 and the coverage ratio in
 * slot 2. The last two are computed from the code reference index at the requested point in
 * history. Schema entries are appended after the base count entry in the same order, so names and
 * value slots line up.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemMetricIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.computation.SpecItemMetricCalculator;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Holds no state beyond the storage system, so every call reopens the indexes it needs.
 */
public class SpecItemMetricRetrievalStrategy extends IssueMetricRetrievalStrategyBase {

    public SpecItemMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    @Override
    protected MetricDirectorySchema createMetricSchema() {
        // Calling super first keeps the count entry at index 0; the two entries below must stay in
        // this order to match value slots 1 and 2 set in getMetricDirectoryEntry.
        MetricDirectorySchema schema = super.createMetricSchema();
        schema.addEntry(new MetricDirectorySchemaEntry(
                "Test Reference Count",
                "Count of tests referencing the spec items",
                MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricValueType.NUMERIC,
                EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));
        schema.addEntry(new MetricDirectorySchemaEntry(
                "Spec Item Coverage",
                "The ratio of tested items versus all the available items",
                MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricValueType.NUMERIC,
                EnumSet.of(EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD)));
        return schema;
    }

    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
                                                        SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException {
        // The spec item, history and metric indexes are opened with a null history option, while
        // the code reference index below uses the caller's option. The query itself is still
        // evaluated at the requested timestamp.
        SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, null);
        SpecItemHistoryIndex specItemHistoryIndex = projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class,
                null);
        SpecItemMetricIndex specItemMetricIndex = projectStorageSystem.openProjectIndex(SpecItemMetricIndex.class, null);

        // get all relevant issues through the IssueMetricRetrievalStrategyBase
        List<String> specItemIds = super.getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(), specItemIndex,
                specItemHistoryIndex, specItemMetricIndex, globalStorageSystem, currentUser);
        // A failed or unknown query yields no entry, and getMetricDirectoryEntries then leaves
        // this path out.
        if (specItemIds == null)
            return null;

        // add the test reference count and coverage metrics to the entry
        SpecItemCodeReferenceIndex specItemCodeReferenceIndex =
                projectStorageSystem.openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOption);
        // Size 3 gives one value slot per schema entry: item count, test references and coverage.
        MetricDirectoryEntry metricDirectoryEntry = this.getMetricDirectoryEntry(specItemIds, uniformPath, 3);
        // References are fetched for exactly the IDs counted in slot 0, so both derived metrics
        // cover the same set of items.
        List<ArrayList<SpecItemCodeReference>> codeReferences = specItemCodeReferenceIndex.getValues(specItemIds);
        metricDirectoryEntry.setValue(1, SpecItemMetricCalculator.computeSpecItemTestCountMetric(codeReferences));
        // The tested count and the total number of IDs feed the coverage value; e.g. with four
        // IDs, the total passed to the calculator is 4.
        int testedItemsCount = SpecItemMetricCalculator.computeTestedItemsCount(specItemIds, codeReferences);
        metricDirectoryEntry.setValue(2,
                SpecItemMetricCalculator.computeSpecItemCoverageMetric(testedItemsCount, specItemIds.size()));
        return metricDirectoryEntry;
    }

    @Override
    protected String getBasicMetricName() {
        return "Spec Items";
    }

    @Override
    protected String getPathPrefix() {
        // The plain prefix; the base class uses the separator form below to map paths to
        // descriptor keys.
        return SpecItemMetricIndex.SPEC_ITEM_METRIC_PATH_PREFIX;
    }

    @Override
    protected String getPathPrefixWithSeparator() {
        // Stripped from incoming paths to form the key under which the query descriptor is stored.
        return SpecItemMetricIndex.SPEC_ITEM_METRIC_PATH_PREFIX_WITH_SEPARATOR;
    }

    @Override
    protected SerializationBasedValueIndex<IssueMetricDescriptor> getMetricIndex() throws StorageException {
        // The same index that getMetricDirectoryEntry opens directly, holding the query
        // descriptors that extractMetricHistory reads.
        return projectStorageSystem.openProjectIndex(SpecItemMetricIndex.class, null);
    }

    @Override
    protected SpecItemHistoryIndex getHistoryIndex() throws StorageException {
        // Narrows the return type to the spec item history index that trend and ID queries run
        // against.
        return projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null);
    }
}
