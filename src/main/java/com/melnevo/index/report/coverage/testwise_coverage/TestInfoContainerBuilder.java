/*
 * Contract for turning a parsed TestwiseCoverageReport into TestInfoContainers, plus a shared step
 * that each implementation calls once per test. The default method normalises the test's path and
 * resolves it to an execution path and a detail path. It then asks the CoverageInfoRetriever for a
 * container keyed by both strings. Implementations then copy the test's metadata and line coverage
 * into that container.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.util.Optional;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public interface TestInfoContainerBuilder {

	void build(TestwiseCoverageReport coverageReport) throws StorageException;

	/**
	 * Creates a {@link TestInfoContainer} for the given test and marks whether it
	 * is part of a partial report.
	 */
	default TestInfoContainer createTestwiseCoverageInfo(TestInfo test, CoverageInfoRetriever coverageInfoRetriever,
														 IMatchingPathsLookup testMatchingPathsLookup,
														 boolean partOfPartialReport) {
		// The trim runs before escaping, so whitespace around the report's path never becomes part
		// of the test identity; a null uniformPath throws a NullPointerException here.
		UniformPath testUniformPath = TestUniformPathUtils.escapeAndConvertToTestUniformPath(test.uniformPath.trim());
		UniformPath testExecutionPath = TestReportParserBase.resolveTestPath(testUniformPath, Optional.empty(),
				testMatchingPathsLookup);

		// The detail path is derived from the resolved execution path, not from the raw report
		// path, so the two keys stay consistent.
		UniformPath testDetailPath =
				TestReportParserBase.resolveTestDetailPath(
						testExecutionPath);
		// Both keys are interned through StringPool, so tests that share paths can share string
		// instances.
		TestInfoContainer testwiseCoverageInfo = coverageInfoRetriever.createTestwiseCoverageInfo(
				StringPool.intern(testExecutionPath.toString()),
				StringPool.intern(testDetailPath.toString()));

		// Marking happens here, so every container from either builder carries the report's
		// partial flag before any metadata is set.
		testwiseCoverageInfo.setPartOfPartialReport(partOfPartialReport);

		return testwiseCoverageInfo;
	}

}
