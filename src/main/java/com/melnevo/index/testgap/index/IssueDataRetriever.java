package com.melnevo.index.testgap.index;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodIssueIndex;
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

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Retrieves data for a {@link MelnevoIssueId} within the given partitions. For
 * each method that was modified within the issue there is a timestamp if the
 * method has been tested after or in the issue in one of the given partitions.
 * The last modification timestamp of the method is set to the last
 * modification within the issue.
 */
public class IssueDataRetriever implements ITgaDataRetriever {

	private final Set<MelnevoIssueId> issueIds;
	private final List<String> partitions;
	private final CrossAnnotator crossAnnotator;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;

	/**
	 * Retrieves data for the changes tracked by the given issue ids.
	 */
	public IssueDataRetriever(Set<MelnevoIssue.MelnevoIssueId> issueIds, List<String> partitions,
			TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator) {
		this.issueIds = issueIds;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
	}

	/**
	 * Retrieves changes that were not linked to an issue.
	 */
	public IssueDataRetriever(List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) {
		// Uses the NO_ISSUE marker as the single issue id, so the query returns changes linked to
		// no issue.
		this(ImmutableSet.of(MethodIssueIndex.NO_ISSUE), partitions, dataRetrieverIndexes, crossAnnotator);
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// A list fixes an order, because the mappings returned below are paired with the ids by
		// position.
		List<MelnevoIssueId> issueIds = new ArrayList<>(this.issueIds);

		List<Map<MethodLocation, Long>> mappings = dataRetrieverIndexes.getMethodIssueIndex()
				.getMappingsForIssueIds(issueIds);

		Map<MethodLocation, Pair<Long, MelnevoIssueId>> mergedMapping = mergeMethodLastChangedMappingsWithIssues(
				issueIds, mappings);

		return createUnassessedData(partitions, mergedMapping);
	}

	/**
	 * The given {@link List}s are merged into one {@link Map}, where each
	 * {@link MethodLocation} is mapped to the {@link MelnevoIssueId} it was
	 * changed in last within the issues.
	 */
	private static Map<MethodLocation, Pair<Long, MelnevoIssueId>> mergeMethodLastChangedMappingsWithIssues(
			List<MelnevoIssueId> issueIds, List<Map<MethodLocation, Long>> mappings) {
		Map<MethodLocation, Pair<Long, MelnevoIssueId>> mergedMapping = new HashMap<>();
		// Pairs each issue id with its mapping by position; when a method appears in several
		// issues, the entry with the later change timestamp wins.
		CollectionUtils.forEach(issueIds, mappings, (issueId, mapping) -> mapping.forEach((method, lastChanged) -> mergedMapping
				.merge(method, new Pair<>(lastChanged, issueId), pickMaxByLong(ImmutablePair::getFirst))));
		return mergedMapping;
	}

	/**
	 * Returns a {@link BiFunction} that selects the maximum element of
	 * previousElement and newElement by the long value of longFunction.
	 * <p>
	 * In detail, for two elements e1 and e2 the maximum is selected as follows:
	 * </p>
	 * 
	 * <pre>
	 * longFunction(e1) > longFunction(e2) ? e1 : e2
	 * </pre>
	 */
	private static <T> BiFunction<T, T, T> pickMaxByLong(Function<T, Long> longFunction) {
		// On equal timestamps the second argument wins; in Map.merge that is the newly added pair,
		// so ties go to the issue processed later.
		return (element1, element2) -> {
			if (longFunction.apply(element1) > longFunction.apply(element2)) {
				return element1;
			}
			return element2;
		};
	}

	/**
	 * Creates the {@link UnassessedTestGapData} for the given methods with their
	 * last change within the issues.
	 */
	private UnassessedTestGapData createUnassessedData(List<String> partitions,
			Map<MethodLocation, Pair<Long, MelnevoIssueId>> lastChangeInIssuePerMethod) throws StorageException {

		// The key set is a view of the map; the same locations bound both the method info and test
		// info queries.
		Set<MethodLocation> methodLocations = lastChangeInIssuePerMethod.keySet();
		boolean includeCrossAnnotationInformation = crossAnnotator.hasCrossAnnotationIndices();
		Set<AssociatedMethodInfo> issueSpecificMethodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPathsAndRegions(methodLocations, includeCrossAnnotationInformation);

		List<AssociatedMethodTimestamp> issueSpecificTestInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndPathsAndMethodLocations(partitions, methodLocations,
						dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		// The last-change timestamps here are the ones stored on the method infos and are replaced
		// next by the ones from the issues.
		UnassessedTestGapData dataWithIncorrectLastChangeTimestamps = DataRetrieverUtils.createUnassessedTestGapData(
				issueSpecificMethodInfos, issueSpecificTestInfos,
				crossAnnotator, dataRetrieverIndexes.getExtendedResourceTypeIndex());

		return fixLastChangeTimestamp(dataWithIncorrectLastChangeTimestamps, lastChangeInIssuePerMethod);
	}

	/**
	 * Sets for each method in data the last change timestamp to the last change
	 * within the issue.
	 * 
	 * @return the fixed data
	 */
	private static UnassessedTestGapData fixLastChangeTimestamp(UnassessedTestGapData data,
			Map<MethodLocation, Pair<Long, MelnevoIssueId>> lastChangeInIssuePerMethod) {
		UnassessedTestGapData fixedData = new UnassessedTestGapData();
		for (UnassessedMethodData method : data.getMethods()) {
			// Every method returned came from a location in the map, so the lookup is expected to
			// find an entry; a missing one would throw before the assertion is reached.
			Long lastChangeTimestamp = lastChangeInIssuePerMethod.get(method.getLocation()).getFirst();
			CCSMAssert.isNotNull(lastChangeTimestamp,
					"Couldn't fix last change timestamp for " + method + ". This is a programming error");
			MelnevoIssueId lastChangeIssueId = lastChangeInIssuePerMethod.get(method.getLocation()).getSecond();
			// Sets both the timestamp and the issue id of the last change, taken from the same
			// merged pair.
			fixedData.addMethod(method.withLastChangeInIssueId(lastChangeTimestamp, lastChangeIssueId));
		}
		return fixedData;
	}
}
