package com.melnevo.index.testimpact;

import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for strategies that update the tests-to-methods mapping.
 */
abstract class TestsToMethodsMappingUpdateStrategyBase {

	/**
	 * How many tests are processed together in one chunk when updating the tests-to-methods index.
	 * Can be configured via the system property {@code com.melnevo.test-impact-test-chunk-size}.
	 */
	public static final int MAX_TEST_CHUNKS = Integer.getInteger("com.melnevo.test-impact-test-chunk-size", 100);

	/**
	 * Delta of the method info index that subclasses use to decide which methods changed.
	 */
	final KeyDelta methodInfoIndexDelta;

	TestsToMethodsMappingUpdateStrategyBase(KeyDelta methodInfoIndexDelta) {
		this.methodInfoIndexDelta = methodInfoIndexDelta;
	}

	/**
	 * Calculates the update, stores it in the given index and returns the affected partitions and tests.
	 */
	abstract Set<PartitionAndTest> calculateUpdateAndStore(TestsToMethodsMapIndex testsToMethodsMapIndex)
			throws StorageException;
}
