/*
 * Chooses the metric retrieval strategy for a uniform path by its type, creating a new strategy on
 * the given project storage for each call.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class MetricRetrievalStrategyFactory {
    public static IMetricRetrievalStrategy getStrategy(UniformPath uniformPath,
                                                       SchemaAwareStorageSystem projectStorageSystem) {
        // A type without a case in this switch ends in an AssertionError naming the path, never in
        // a fallback strategy.
        UniformPath.EType uniformPathType = uniformPath.getType();
        switch (uniformPathType) {
            case ISSUES -> {
                return new IssueQueryMetricRetrievalStrategy(projectStorageSystem);
            }
            case SPEC_ITEMS -> {
                return new SpecItemQueryMetricRetrievalStrategy(projectStorageSystem);
            }
            case TEST_QUERY -> {
                return new TestQueryMetricRetrievalStrategy(projectStorageSystem);
            }
            // NON_CODE paths read the process artifact indexes, while CODE and ARCHITECTURE both
            // read the ordinary metric indexes.
            case NON_CODE -> {
                return new NonCodeMetricRetrievalStrategy(projectStorageSystem);
            }
            case TEST -> {
                return new TestMetricRetrievalStrategy(projectStorageSystem);
            }
            case CODE -> {
                return new CodeMetricRetrievalStrategy(projectStorageSystem);
            }
            case ARCHITECTURE -> {
                return new ArchitectureMetricRetrievalStrategy(projectStorageSystem);
            }
            default ->
                throw new AssertionError("Resource type for uniform path " + uniformPath + " cannot be determined!");
        }
    }
}
