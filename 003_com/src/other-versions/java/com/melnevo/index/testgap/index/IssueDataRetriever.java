/*
 * Builds test gap data for the methods changed in a set of issues. fetchData asks the method-issue
 * index for one method-to-timestamp mapping per issue id. It merges these so that each method
 * keeps its latest change and the issue that change came from. It then loads method infos and test
 * infos for exactly those method locations. Finally it overwrites the last-change timestamp and
 * issue id of every resulting method with the merged values.
 */
package com.melnevo.index.testgap.index;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;

/** Fetches test gap data in an issue. */
public class IssueDataRetriever implements ITgaDataRetriever{

	/**
	 * Issue ids whose changed methods are retrieved; fetchData copies them into a list so they
	 * have a fixed order that can be matched with the per-id mappings.
	 */
	private final Set<String> issueIds;

	private final List<String> partitions;

	private final CrossAnnotator crossAnnotator;

	private final TgaDataRetrieverIndexes dataRetrieverIndexes;

	public IssueDataRetriever(Set<String> issueIds, List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator) {
		this.issueIds = issueIds;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
	}

	/** Constructor when fetching data for methods that were not linked to an issue */
	public IssueDataRetriever(List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator) {
		// Uses the single id "[no-issue]", so the method-issue index is queried with it exactly as
		// if it were an issue id.
		this(ImmutableSet.of("[no-issue]"), partitions, dataRetrieverIndexes, crossAnnotator);
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// The merge below pairs the i-th id of this list with the i-th mapping returned for it, so
		// the same ordered list is used for both the query and the merge.
		List<String> issueIds = new ArrayList<>(this.issueIds);

		List<Map<MethodLocation, Long>> mappings = dataRetrieverIndexes.getMethodIssueIndex()
				.getMappingsForIssueIds(issueIds);

		Map<MethodLocation, Pair<Long, String>> mergedMapping = mergeMethodLastChangedMappingsWithIssues(issueIds,
				mappings);

		return createUnassessedData(partitions, mergedMapping);
	}

	private static Map<MethodLocation, Pair<Long, String>> mergeMethodLastChangedMappingsWithIssues(
			List<String> issueIds, List<Map<MethodLocation, Long>> mappings) {
		Map<MethodLocation, Pair<Long, String>> mergedMapping = new HashMap<>();
		// For a method touched by several issues, Map.merge keeps the pair with the larger
		// timestamp. Example: method M at 100 under issue A and at 200 under issue B ends as (200,
		// B). On equal timestamps the entry of the later issue in the list wins, because merge
		// passes the new value second and pickMaxByLong returns its second argument on ties.
		CollectionUtils.forEach(issueIds, mappings,
				(issueId, mapping) -> mapping.forEach((method, lastChanged) -> mergedMapping
						.merge(method, new Pair<>(lastChanged, issueId), pickMaxByLong(ImmutablePair::getFirst))));
		return mergedMapping;
	}

	/**
	 * Returns a {@link BiFunction} which takes two elements of type T and
	 * returns the one for which a given function employed on that element returns
	 * the larger long.
	 */
	private static <T> BiFunction<T, T, T> pickMaxByLong(Function<T, Long> longFunction) {
		return (element1, element2) -> {
			// The comparison is strict, so when both longs are equal the second element is
			// returned.
			if (longFunction.apply(element1) > longFunction.apply(element2)) {
				return element1;
			}
			return element2;
		};
	}

	private UnassessedTestGapData createUnassessedData(List<String> partitions,
			Map<MethodLocation, Pair<Long, String>> lastChangeInIssuePerMethod) throws StorageException {
		// Only the merged map's keys are looked up, so methods absent from every issue mapping
		// never appear in the result.
		Set<MethodLocation> methodLocations = lastChangeInIssuePerMethod.keySet();

		// Cross annotation information is loaded with the method infos only when the annotator has
		// execution indexes to check it against.
		boolean includeCrossAnnotationInformation = crossAnnotator.hasCrossAnnotationIndices();

		Set<AssociatedMethodInfo> issueSpecificMethodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getMethodInfosForExactPathsAndRegions(
						methodLocations, includeCrossAnnotationInformation);
		// Test infos are limited to the requested partitions and use each partition's last update
		// time from the partition index.
		List<AssociatedMethodTimestamp> issueSpecificTestInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndPathsAndRegions(partitions, methodLocations,
						dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		UnassessedTestGapData dataWithIncorrectLastChangeTimestamps = DataRetrieverUtils.createUnassessedTestGapData(
				issueSpecificMethodInfos, issueSpecificTestInfos, crossAnnotator, dataRetrieverIndexes.getExtendedResourceTypeIndex());

		// The generically created data does not carry the per-issue last change, so each method's
		// timestamp and issue id are replaced with the merged ones.
		return fixLastChangeTimestamp(dataWithIncorrectLastChangeTimestamps, lastChangeInIssuePerMethod);
	}

	/**
	 * Replaces the last change timestamp and issue id of each method with the ones from the merged issue mapping.
	 */
	private static UnassessedTestGapData fixLastChangeTimestamp(UnassessedTestGapData data,
			Map<MethodLocation, Pair<Long, String>> lastChangeInIssuePerMethod) {
		UnassessedTestGapData fixedData = new UnassessedTestGapData();
		for (UnassessedMethodData method : data.getMethods()) {
			// Every method here comes from a location that is a key of the merged map; the
			// assertion reports a null timestamp as a programming error.
			Long lastChangeTimestamp = lastChangeInIssuePerMethod.get(method.getLocation()).getFirst();
			CCSMAssert.isNotNull(lastChangeTimestamp,
					"Couldn't fix last change timestamp for " + method + ". This is a programming error");
			String lastChangeIssueId = lastChangeInIssuePerMethod.get(method.getLocation()).getSecond();
			// The result of withLastChangeInIssueId is collected into a fresh
			// UnassessedTestGapData rather than into the input data.
			fixedData.addMethod(method.withLastChangeInIssueId(lastChangeTimestamp, lastChangeIssueId));
		}

		return fixedData;
	}
}
