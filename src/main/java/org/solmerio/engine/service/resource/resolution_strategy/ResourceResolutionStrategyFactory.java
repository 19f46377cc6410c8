/*
 * Chooses the resolution strategy for a uniform path by its type, creating a new strategy around
 * the given storage system on every call.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Factory for creating the correct resource resolution strategy based on the type of the {@link UniformPath}.
 */
public class ResourceResolutionStrategyFactory {
	public static IResourceResolutionStrategy getStrategy(UniformPath uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) {
		UniformPath.EType uniformPathType = uniformPath.getType();
		switch (uniformPathType) {
		// Issue, spec-item and test-query paths share the query-path logic of
		// IssueResourceResolutionStrategyBase, differing only in index and prefix.
		case ISSUES:
			return new IssueResourceResolutionStrategy(projectStorageSystem);
		case SPEC_ITEMS:
			return new SpecItemResourceResolutionStrategy(projectStorageSystem);
		case TEST_QUERY:
			return new TestQueryResourceResolutionStrategy(projectStorageSystem);
		case NON_CODE:
			return new NonCodeResourceResolutionStrategy(projectStorageSystem);
		case TEST:
			return new TestResourceResolutionStrategy(projectStorageSystem);
		case CODE:
			return new CodeResourceResolutionStrategy(projectStorageSystem);
		case ARCHITECTURE:
			return new ArchitectureResourceResolutionStrategy(projectStorageSystem);
		// Any path type without a case here fails with an AssertionError instead of yielding null.
		default:
			throw new AssertionError(
					"Resource type for uniform path " + uniformPath + " cannot be determined!");
		}
	}
}
