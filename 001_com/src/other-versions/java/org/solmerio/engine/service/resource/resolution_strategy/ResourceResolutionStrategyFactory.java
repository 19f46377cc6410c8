/*
 * Chooses a resolution strategy from the type of a uniform path. Each call creates a new strategy
 * instance over the given project storage. Each supported path type maps to exactly one strategy
 * class.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class ResourceResolutionStrategyFactory {

    /**
     * Returns the appropriate {@link IResourceResolutionStrategy} based on the {@link UniformPath}
     * (e.g. requirement-path or path for issues etc.).
     */
    public static IResourceResolutionStrategy getStrategy(UniformPath uniformPath,
                                                                 SchemaAwareStorageSystem projectStorageSystem) {
        UniformPath.EType uniformPathType = uniformPath.getType();
        // A null type would throw NullPointerException here instead of reaching the default
        // branch.
        switch (uniformPathType) {
            case ISSUES:
                return new IssueResourceResolutionStrategy(projectStorageSystem);
            case REQUIREMENTS:
                return new RequirementResourceResolutionStrategy(projectStorageSystem);
            case NON_CODE:
                return new NonCodeResourceResolutionStrategy(projectStorageSystem);
            case TEST:
                return new TestResourceResolutionStrategy(projectStorageSystem);
            case CODE:
                return new CodeResourceResolutionStrategy(projectStorageSystem);
            case ARCHITECTURE:
                return new ArchitectureResourceResolutionStrategy(projectStorageSystem);
            default:
                // Any type without a case fails with an AssertionError that names the path instead
                // of returning null.
                throw new AssertionError("Resource type for uniform path " + uniformPath.toString() + " cannot be determined!");
        }
    }
}
