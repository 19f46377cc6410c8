package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** A metric computed for each test execution, cached until it is written to its partition of the metrics index. */
public interface ITestExecutionMetric {

	/** Computes the metric value of the test execution of the path and caches it. */
	void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution)
			throws StorageException;

	/** Returns the cached values by path. */
	PairList<String, Serializable> getCachedMetricValues();

	/** Returns the partition of the metrics index the values are stored in. */
	String getMetricPartition();
}
