/*
 * Turns one deserialized test into a test container registered with a coverage retriever, and
 * declares the build step that processes a whole testwise report. The default method derives the
 * test's path, optionally places it below an execution unit, converts it to a test execution
 * uniform path and marks the container as belonging to a partial report when asked.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.report.parser.ReportParserException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public interface TestInfoContainerBuilder {
	default TestInfoContainer createTestwiseCoverageInfo(TestInfo test, CoverageInfoRetriever coverageInfoRetriever, boolean partOfPartialReport, @Nullable String executionUnit) {
		// Surrounding whitespace is trimmed first, so padded paths in a report resolve to the same
		// test.
		String testPath = test.uniformPath.trim();

		if(executionUnit != null) {
			// The execution unit's type prefix and separator are stripped and the rest is
			// prepended, so if executionUnit is that prefix, separator and "unitA" and the test
			// path is "t1", the result is "unitA", separator, "t1".
			testPath = StringUtils.stripPrefix(executionUnit, UniformPath.EType.EXECUTION_UNIT.getPrefix() + UniformPathUtils.SEPARATOR) + UniformPathUtils.SEPARATOR + testPath;
		}

		UniformPath testExecutionPath = TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(testPath);
		TestInfoContainer testwiseCoverageInfo = coverageInfoRetriever
				.createTestwiseCoverageInfo(StringPool.intern(testExecutionPath.toString()));
		testwiseCoverageInfo.setPartOfPartialReport(partOfPartialReport);
		return testwiseCoverageInfo;
	}

	void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException, ReportParserException;
}
