package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Static helpers shared by the retrievers. Both factory methods mutate the passed method
 * collection, so callers must pass a modifiable collection they own.
 */
class DataRetrieverUtils {

	/**
	 * Creates {@link UnassessedTestGapData} using the provided data.
	 * 
	 * @param allMethodsInfos
	 *            A {@link Collection} of {@link AssociatedMethodInfo}. This represents
	 *            all methods of interest that might be added to the
	 *            {@link UnassessedTestGapData}. {@link AssociatedMethodTimestamp}s
	 *            that have no corresponding {@link AssociatedMethodInfo} are NOT
	 *            added to the {@link UnassessedTestGapData}.
	 * @param testInfos
	 *            A {@link List} of {@link AssociatedMethodTimestamp}. Each
	 *            {@link AssociatedMethodInfo} in {@code allMethodsInfos} corresponds
	 *            to a {@link AssociatedMethodTimestamp} in this {@link List} if it
	 *            was tested in one of the given partitions. If it was tested in
	 *            multiple of the given partitions this {@link List} contains
	 *            multiple {@link AssociatedMethodTimestamp}s for the {@link MethodLocation}
	 * @param crossAnnotator
	 *            A {@link CrossAnnotator} that provides cross-annotation
	 *            information.
	 * @return {@link UnassessedTestGapData} with timestamps and cross-annotation
	 *         info.
	 */
	public static UnassessedTestGapData createUnassessedTestGapData(Collection<AssociatedMethodInfo> allMethodsInfos,
			List<AssociatedMethodTimestamp> testInfos, CrossAnnotator crossAnnotator,
			ExtendedResourceTypeIndex extendedResourceTypeIndex) throws StorageException {
		// Several timestamps can share one key when a method was tested in more than one
		// partition, hence a list per key.
		ListMap<String, AssociatedMethodTimestamp> testInfoByMethodLocation = new ListMap<>();

		// Trivial methods and methods in test code are ignored.
		filterMethods(allMethodsInfos, extendedResourceTypeIndex);

		// Test infos are keyed the same way as method infos below, so a method and its test info
		// only match if path and region agree exactly.
		for (AssociatedMethodTimestamp testInfo : testInfos) {
			testInfoByMethodLocation.add(
					MethodInfoIndex.makeKeyFromPathAndRegion(testInfo.getUniformPath(), testInfo.getAssociatedRegion()),
					testInfo);
		}

		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : allMethodsInfos) {
			List<AssociatedMethodTimestamp> correspondingTestInfos = testInfoByMethodLocation
					.getCollection(MethodInfoIndex.makeKeyFromPathAndRegion(methodInfo.getUniformPath(),
							methodInfo.getAssociatedRegion()));

			// Stays -1 (UnassessedTestGapData.UNTESTED_TIMESTAMP) when no test info matches, e.g.
			// timestamps 5 and 9 give 9, none gives -1.
			long lastTestedTimestamp = -1;
			if (correspondingTestInfos != null) {
				lastTestedTimestamp = correspondingTestInfos.stream().mapToLong(AssociatedMethodTimestamp::getTimestamp)
						.max().orElse(-1);
			}

			MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion());
			UnassessedMethodData methodData = new UnassessedMethodData(methodLocation,
					methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
					crossAnnotator.isExecutedByCrossAnnotation(methodInfo), methodInfo.getMethodName());
			result.addMethod(methodData);

		}
		return result;
	}

	/** Filters out trivial methods and methods located in test code */
	private static void filterMethods(Collection<AssociatedMethodInfo> allMethodsInfos,
			ExtendedResourceTypeIndex extendedResourceTypeIndex) throws StorageException {
		// Trivial methods are dropped before the test-code lookup so their paths are not queried.
		allMethodsInfos.removeIf(MethodInfo::isTrivial);

		// filter methods located in test files
		List<String> uniformPaths = new ArrayList<>(
				CollectionUtils.mapToSet(allMethodsInfos, methodInfo -> methodInfo.getLocation().getUniformPath()));
		Set<String> testUniformPaths = new HashSet<>();

		List<Boolean> isTestCode = extendedResourceTypeIndex.isTestCode(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (isTestCode.get(i)) {
				testUniformPaths.add(uniformPaths.get(i));
			}
		}
		// Removes every method whose file was reported as test code, across all regions of that
		// file.
		allMethodsInfos.removeIf(methodInfo -> testUniformPaths.contains(methodInfo.getLocation().getUniformPath()));
	}

	/**
	 * Creates {@link UnassessedTestGapData} using the provided information of a
	 * test executing the given methods.
	 * 
	 * @param allMethods
	 *            A collection of all methods having to be included in the set of
	 *            {@link UnassessedMethodData}s.
	 * @param methodsExecutedByTest
	 *            The methods (as a list of method locations) executed by the test.
	 * @param testTimestamp
	 *            The timestamp at which the test has been executed.
	 * @param crossAnnotator
	 *            A {@link CrossAnnotator} that provides cross-annotation
	 *            information.
	 * @return the final unassessed test gap data of the test
	 */
	public static UnassessedTestGapData createUnassessedTestExecutionData(Collection<AssociatedMethodInfo> allMethods,
			List<MethodLocation> methodsExecutedByTest, long testTimestamp, CrossAnnotator crossAnnotator,
			ExtendedResourceTypeIndex extendedResourceTypeIndex) throws StorageException {

		// A set keeps the lookup below constant time per method; duplicate locations in the list
		// have no effect.
		Set<MethodLocation> methodSetExecutedByTest = new HashSet<>(methodsExecutedByTest);

		// Trivial methods and methods in test code are ignored.
		filterMethods(allMethods, extendedResourceTypeIndex);

		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : allMethods) {
			MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion());
			long lastTestedTimestamp = -1;

			// Methods not executed by the test keep -1, so only executed ones count as tested.
			if (methodSetExecutedByTest.contains(methodLocation)) {
				lastTestedTimestamp = testTimestamp;
			}
			UnassessedMethodData methodData = new UnassessedMethodData(methodLocation,
					methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
					crossAnnotator.isExecutedByCrossAnnotation(methodInfo), methodInfo.getMethodName());
			result.addMethod(methodData);

		}

		return result;
	}
}
