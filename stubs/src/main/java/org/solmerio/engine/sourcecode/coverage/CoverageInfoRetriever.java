// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the coverage a report parser reads, keyed by the paths (or type names) the report uses: line coverage,
 * probe coverage and test-wise coverage.
 */
public class CoverageInfoRetriever {

	/**
	 * Whether the report names types instead of files: the coverage of a nested type (after '$') then goes to its
	 * outermost type.
	 */
	private final boolean reportPathsAreTypeNames;

	/** The line coverage by report path. */
	private final Map<String, LineCoverageInfo> lineCoverage = new LinkedHashMap<>();

	/** The probe coverage by report path. */
	private final Map<String, ProbeCoverageInfo> probeCoverage = new LinkedHashMap<>();

	/** The test-wise coverage by test execution path. */
	private final Map<String, TestInfoContainer> testwiseCoverage = new LinkedHashMap<>();

	/** Creates the retriever for a report that names files. */
	public CoverageInfoRetriever() {
		this(false);
	}

	/** Creates the retriever; see {@link #reportPathsAreTypeNames}. */
	public CoverageInfoRetriever(boolean reportPathsAreTypeNames) {
		this.reportPathsAreTypeNames = reportPathsAreTypeNames;
	}

	/** Returns the line coverage for the report path, created (empty) if there is none yet. */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String reportPath) {
		String key = reportPath;
		if (reportPathsAreTypeNames && key.contains("$")) {
			key = key.substring(0, key.indexOf('$'));
		}
		return lineCoverage.computeIfAbsent(key, path -> new LineCoverageInfo(false));
	}

	/** Creates (or returns) the test-wise coverage of the test with the given execution and details paths. */
	public TestInfoContainer createTestwiseCoverageInfo(String testExecutionPath, String testDetailPath) {
		return testwiseCoverage.computeIfAbsent(testExecutionPath,
				path -> new TestInfoContainer(testExecutionPath, testDetailPath));
	}

	/** Returns the line coverage by report path. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		return lineCoverage;
	}

	/** Returns the probe coverage by report path. */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/** Returns the test-wise coverage by test execution path. */
	public Map<String, TestInfoContainer> getAllTestwiseCoverage() {
		return testwiseCoverage;
	}

	/** Returns all report paths with coverage (also the files covered by the tests of test-wise coverage). */
	public Collection<String> getAllPaths() {
		Set<String> paths = new LinkedHashSet<>(lineCoverage.keySet());
		paths.addAll(probeCoverage.keySet());
		for (TestInfoContainer container : testwiseCoverage.values()) {
			paths.addAll(container.coverageInfo.getCoverage().keySet());
		}
		return paths;
	}
}
