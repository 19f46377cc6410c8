package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A data object to exchange an update to the testsToMethodsLocationIndex */
class TestsToMethodsMapIndexUpdate {

	final Map<MethodId, PartitionedTestSet> methodLocationToTests;
	private final static Logger LOGGER = LogManager.getLogger();
	/**
	 * If true, the entries of methodLocationToTests replace existing mappings; if false, they are
	 * merged.
	 */
	final boolean replace;
	final Map<PartitionAndPath, MethodSet> testToMethodLocations;

	/**
	 * Constructor.
	 *
	 * @param methodLocationToTests mapping from {@link MethodId}s to the test partitions that reach these methodLocations.
	 * @param replace if true the mapping from {@code methodLocationToTests} should replace the existing mappings. Otherwise they are merged.
	 * @param deletedMethodLocations these {@link MethodId}s that should be removed from the mapping
	 * @param testToMethodLocations mapping from test {@link PartitionAndPath}s to the {@link MethodSet}s that are reached by them
	 */
	public TestsToMethodsMapIndexUpdate(Map<MethodId, PartitionedTestSet> methodLocationToTests, boolean replace,
										Collection<MethodId> deletedMethodLocations, Map<PartitionAndPath, MethodSet> testToMethodLocations) {
		// The overlap is only logged, not rejected. The update is still built from the given maps,
		// and deletedMethodLocations is not stored.
		Set<MethodId> overlappingMethodLocations =
				CollectionUtils.intersectionSet(methodLocationToTests.keySet(), deletedMethodLocations);
		if (!overlappingMethodLocations.isEmpty()) {
			LOGGER.error("The updated method location to tests mapping should not contain method location keys " +
					"which are also deleted. This hints to a fault in the method location history. " +
					"Overlapping method location keys are: " + overlappingMethodLocations);
		}
		this.methodLocationToTests = methodLocationToTests;
		this.replace = replace;
		this.testToMethodLocations = testToMethodLocations;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
