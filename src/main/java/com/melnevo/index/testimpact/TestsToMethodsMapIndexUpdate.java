package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Datastructure to store an update to the tests-to-methods map index.
 * It holds the methods with their covering tests and the tests with the methods they cover,
 * which are written to the index when the update is stored.
 */
/* package */ class TestsToMethodsMapIndexUpdate {

	/** Methods and their covered tests to persist */
	final Map<MethodId, TestSet> methodLocationToTests;
	
	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * <code>true</code> if new partitions are associated with the method. <code>false</code> if they should be merged
	 * with the existing partitions.
	 */
	final boolean replace;

	/** Tests and the methods they cover to persist */
	/* package */final Map<PartitionAndTest, MethodSet> testToMethodLocations;

	/** Constructor. */
	public TestsToMethodsMapIndexUpdate(Map<MethodId, TestSet> methodLocationToTests,
			boolean replace, Collection<MethodId> deletedMethodLocations,
			Map<PartitionAndTest, MethodSet> testToMethodLocations) {
		// An overlap between updated and deleted methods is only logged; the update is still built
		// and stored unchanged.
		Set<MethodId> overlappingMethodLocations = CollectionUtils.intersectionSet(methodLocationToTests
				.keySet(), deletedMethodLocations);
		if (!overlappingMethodLocations.isEmpty()) {
			LOGGER.error("The updated method location to tests mapping should not contain "
					+ "method location keys which are also deleted. This hints to a fault in "
					+ "the method location history. Overlapping method location keys are: "
					+ overlappingMethodLocations);
		}
		// The maps are kept by reference, not copied, so later changes by the caller are visible
		// when the update is stored.
		this.methodLocationToTests = methodLocationToTests;
		this.replace = replace;
		this.testToMethodLocations = testToMethodLocations;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
