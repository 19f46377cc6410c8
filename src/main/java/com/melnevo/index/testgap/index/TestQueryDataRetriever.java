/*
 * Builds test gap data for a query over tests. fetchData resolves the given test paths to tests
 * with coverage in the partitions, collects every method id those tests cover, and turns the ids
 * into method locations. Each covered method is marked as tested at one shared timestamp, and each
 * other reported method as untested. Whether uncovered methods are reported depends on
 * showOnlyExecutedMethods. Both branches go through DataRetrieverUtils, which drops trivial and
 * test-code methods.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class TestQueryDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;
	private final CrossAnnotator crossAnnotator;
	private final List<String> partitions;
	private final MethodIdIndex methodIdIndex;
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;
	private final ExtendedResourceTypeIndex extendedResourceTypeIndex;
	/**
	 * When true, only methods covered by the tests are reported; otherwise the report also holds
	 * methods the tests did not reach.
	 */
	private final boolean showOnlyExecutedMethods;
	private final Set<UniformPath> testUniformPaths;

	public TestQueryDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator,
			List<String> partitions, MethodIdIndex methodIdIndex, TestsToMethodsMapIndex testsToMethodsMapIndex,
			ExtendedResourceTypeIndex extendedResourceTypeIndex, boolean showOnlyExecutedMethods,
			Set<UniformPath> testUniformPaths) {
		this.methodInfoIndex = methodInfoIndex;
		this.crossAnnotator = crossAnnotator;
		this.partitions = partitions;
		this.methodIdIndex = methodIdIndex;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.extendedResourceTypeIndex = extendedResourceTypeIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
		this.testUniformPaths = testUniformPaths;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		List<PartitionAndTest> testsWithCoverage = testsToMethodsMapIndex
				.resolveTestsWithCoverage(UniformPathCompatibilityUtil.asUniformPathStringSet(testUniformPaths), partitions);

		// Collecting into a set removes ids covered by more than one test, so each method is
		// looked up once.
		Set<MethodId> methodIdsCoveredByTests = testsToMethodsMapIndex.getMethodsCoveredBy(testsWithCoverage).stream()
				.flatMap(Collection::stream) // flatten the per-test method ids
				.collect(Collectors.toSet());

		List<MethodLocation> methodsCoveredByTest = methodIdIndex.getMethodLocations(methodIdsCoveredByTests);
		// The query has no single execution time; being the largest long value, no other timestamp
		// exceeds this one.
		long testTimestamp = Long.MAX_VALUE; // all covered methods get the same timestamp

		if (showOnlyExecutedMethods) {
			boolean includeCrossAnnotationInformation = crossAnnotator.hasCrossAnnotationIndices();
			// Cross-annotation info is fetched only if the annotator has indices for it.
			Set<AssociatedMethodInfo> methodInfosCoveredByTest = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsAndRegions(methodsCoveredByTest,
							includeCrossAnnotationInformation);
			return DataRetrieverUtils.createUnassessedTestExecutionData(methodInfosCoveredByTest,
					methodsCoveredByTest, testTimestamp, crossAnnotator, extendedResourceTypeIndex);
		}

		// Here the method infos come from a path prefix lookup instead of the covered locations.
		// Any returned method not in methodsCoveredByTest gets the untested timestamp -1.
		List<AssociatedMethodInfo> allMethodInfos = methodInfoIndex.getMethodInfosForPathPrefix("");
		return DataRetrieverUtils.createUnassessedTestExecutionData(allMethodInfos,
				methodsCoveredByTest, testTimestamp, crossAnnotator, extendedResourceTypeIndex);
	}
}
