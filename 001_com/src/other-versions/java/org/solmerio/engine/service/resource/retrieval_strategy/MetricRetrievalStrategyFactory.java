/*
 * Picks the strategy implementation from the type of the uniform path. Each call builds a new
 * instance bound to the given project storage, so strategies are never shared between calls.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Factory for creating the correct metric retrieval strategy, depending on the uniform path (which implies source
 * type).
 */
public class MetricRetrievalStrategyFactory {
	public static IMetricRetrievalStrategy getStrategy(UniformPath uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) {
		UniformPath.EType uniformPathType = uniformPath.getType();
		switch (uniformPathType) {
		case ISSUES:
			return new IssueMetricRetrievalStrategy(projectStorageSystem);

		case REQUIREMENTS:
			return new RequirementsMetricRetrievalStrategy(projectStorageSystem);

		case NON_CODE:
			return new NonCodeMetricRetrievalStrategy(projectStorageSystem);

		case TEST:
			return new TestMetricRetrievalStrategy(projectStorageSystem);

		case CODE:
			return new CodeMetricRetrievalStrategy(projectStorageSystem);

		case ARCHITECTURE:
			return new ArchitectureMetricRetrievalStrategy(projectStorageSystem);
		// Any type without a case fails with an AssertionError, so callers get either a strategy
		// or an error, never null.
		default: {
			throw new AssertionError(
					"Resource type for uniform path " + uniformPath.toString() + " cannot be determined!");
		}
		}
	}
}
