package com.melnevo.index.testimpact;

import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for the computation of test to method location mapping. */
abstract class TestsToMethodsMappingUpdateStrategyBase {

	/**
	 * The chunk size can be overridden with the system property
	 * com.melnevo.test-impact-test-chunk-size and defaults to 100. It is read once at class
	 * load.
	 */
	public static final int MAX_TEST_CHUNKS = Integer.getInteger("com.melnevo.test-impact-test-chunk-size", 100);

	/** Added and deleted symbols since the last time the mapping was created/updated. */
	final KeyDelta methodInfoIndexDelta;

	/** Constructor. */
	TestsToMethodsMappingUpdateStrategyBase(KeyDelta methodInfoIndexDelta) {
		this.methodInfoIndexDelta = methodInfoIndexDelta;
	}

	/**
	 * Performs the mapping computation.
	 *
	 * @param coverageUnitToMethodsMapIndex the coverage unit to method location index (may or may not be TIA enabled)
	 * @return the test case paths that were added to the mapping
	 * @throws StorageException when accessing the index fails
	 */
	abstract Set<PartitionAndPath> calculateUpdateAndStore(CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex) throws StorageException;
}
