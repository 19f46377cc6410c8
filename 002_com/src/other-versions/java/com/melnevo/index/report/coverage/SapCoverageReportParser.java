package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapLineCoverageUtils;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A coverage report parser for SAP ABAP code reports, using the mapping index provided via
 * {@link IAbapScovHandlingParser}.
 */
public class SapCoverageReportParser extends CoverageReportParserBase
		implements IAbapScovHandlingParser, IUsageDataProvider {

	/** Length of separator that is between feature and coverage count */
	private static final int COVERAGE_FILE_COUNT_SEPARATOR_LENGTH = "->".length();

	/**
	 * Must be set before parsing; parseCoverageReport asserts it is not null.
	 */
	private AbapScovMethodMappingIndex mappingIndex;

	/**
	 * Counts of the most recent parse; extractUsageDataDelta depends on these fields, so it is
	 * only valid after parseCoverageReport on the same instance.
	 */
	private FeatureCountsMap featureCounts;
	private List<String> featuresWithPositiveCounts;
	/**
	 * Aligned by index with featuresWithPositiveCounts: entry i holds the methods mapped to
	 * feature i.
	 */
	private List<Set<MethodLocation>> methodSets;
	private Set<MethodLocation> methodLocations;

	@Override
	public void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex index) {
		mappingIndex = index;
	}

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever)
			throws ReportParserException {
		CCSMAssert.isNotNull(mappingIndex, "Mapping index not properly initialized!");
		try {
			featureCounts = parseFeaturesToCountsMap(report);
			convertFeaturesToCoverage(retriever, featureCounts);
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Iterates over all features, finds the relevant method IDs and marks all lines in those methods as covered.
	 * <p>
	 * Filters out features with a count of {@code 0}.
	 */
	private void convertFeaturesToCoverage(CoverageInfoRetriever retriever, FeatureCountsMap allFeaturesAndCounts)
			throws StorageException {
		// Features with count 0 are dropped, so they produce neither coverage nor usage deltas.
		featuresWithPositiveCounts = CollectionUtils.filter(allFeaturesAndCounts.featuresToCounts.keySet(),
				feature -> allFeaturesAndCounts.featuresToCounts.get(feature) > 0);

		methodSets = mappingIndex.getMappings(featuresWithPositiveCounts);
		methodLocations = CollectionUtils.unionSetAll(methodSets);

		Map<String, List<MethodLocation>> locationsByUniformPath = methodLocations.stream()
				.collect(Collectors.groupingBy(MethodLocation::getUniformPath));
		List<String> uniformPaths = new ArrayList<>(locationsByUniformPath.keySet());
		// The returned values are read by index to match uniformPaths; a null entry means no
		// content was found.
		List<TokenElementLineInfo> tokenElementLineInfos = tokenElementLineInfoIndex.getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			TokenElementLineInfo tokenElementLineInfo = tokenElementLineInfos.get(i);
			if (tokenElementLineInfo == null) {
				LOGGER.warn("Could not obtain content for '" + uniformPath + "'. Coverage discarded for this file.");
			} else {
				LineCoverageInfo lineCoverageInfo = retriever.getOrCreateLineCoverageInfo(uniformPath);
				// Coverage comes from whole methods rather than individual lines.
				lineCoverageInfo.setMethodAccurate(true);
				TestGapLineCoverageUtils.appendToLineCoverageInfo(tokenElementLineInfo.getLineOffsetConverter(),
						locationsByUniformPath.get(uniformPath), lineCoverageInfo);
			}
		}
	}

	/**
	 * Parse all features and their counts into map.
	 */
	private static FeatureCountsMap parseFeaturesToCountsMap(String report)
			throws ReportParserException {
		FeatureCountsMap result = new FeatureCountsMap();
		boolean isOptionParsing = true;

		// Leading "#" lines are options; after the first data line, a "#" line is treated as data.
		for (String line : StringUtils.splitLinesAsList(report)) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			if (isOptionParsing && line.startsWith("#")) {
				parseOption(line, result);
				continue;
			}
			isOptionParsing = false;

			String countPart = StringUtils.getLastPart(line, "->");
			// The feature is everything before the last "->", e.g. "F->7" gives feature "F" and
			// count 7.
			String feature = line.substring(0, line.length() - countPart.length() - COVERAGE_FILE_COUNT_SEPARATOR_LENGTH);
			try {
				result.featuresToCounts.put(feature, Long.parseLong(countPart));
			} catch (NumberFormatException e) {
				throw new ReportParserException("Invalid report format: " + countPart + " is not a valid count!", e);
			}
		}
		return result;
	}

	private static void parseOption(String optionLine, FeatureCountsMap result) throws ReportParserException {
		// The option value is parsed leniently: anything except "true" ignoring case yields false.
		if (optionLine.startsWith("#all-delta=")) {
			boolean value = Boolean.parseBoolean(StringUtils.stripPrefix(optionLine, "#all-delta="));
			result.isAllDelta = value;
			return;
		}
		// Any other option before the data makes the whole report fail.
		throw new ReportParserException("Unsupported option line in coverage report: " + optionLine);
	}

	/**
	 * <ul>
	 * <li>Calculates a delta between the counts from the uploaded coverage and the counts from the given previous
	 * coverage.</li>
	 * <li>Maps this delta to individual methods.</li>
	 * <li>Stores the delta for the methods affected by the current coverage upload for the usage data update.</li>
	 * </ul>
	 * <p>
	 * If no previous coverage is present, we use the uploaded coverage directly.
	 */
	@Override
	public PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> previousReportContent)
			throws ReportParserException {
		Map<String, Long> featureDeltas = determineFeatureDeltas(previousReportContent);
		Map<MethodLocation, Long> methodDeltas = mapFeatureDeltasToMethodDeltas(featureDeltas, featuresWithPositiveCounts,
				methodSets);

		PairList<MethodLocation, Long> locationAndDeltas = new PairList<>();
		// Every method covered in this upload is emitted; a null delta appears only if no feature
		// mapped to it.
		for (MethodLocation newId : methodLocations) {
			locationAndDeltas.add(newId, methodDeltas.get(newId));
		}
		return locationAndDeltas;
	}

	/**
	 * Map the given feature deltas and the mapping thereof to method locations to method deltas.
	 */
	static Map<MethodLocation, Long> mapFeatureDeltasToMethodDeltas(Map<String, Long> featureDeltas,
			List<String> features,
			List<Set<MethodLocation>> methodSets) {
		List<String> unmappedFeatures = new ArrayList<>();
		Map<MethodLocation, Long> methodDeltas = new HashMap<>();
		for (int i = 0; i < features.size(); i++) {
			// Unboxing assumes every feature has a delta; features come from the uploaded map, so
			// all keys are present.
			long featureDelta = featureDeltas.get(features.get(i));
			Set<MethodLocation> methodLocations = methodSets.get(i);
			if (methodLocations.isEmpty()) {
				unmappedFeatures.add(features.get(i));
			}
			for (MethodLocation location : methodLocations) {
				// A method reached by several features accumulates the sum, e.g. deltas 2 and 3
				// give 5.
				methodDeltas.merge(location, featureDelta, Long::sum);
			}
		}
		if (!unmappedFeatures.isEmpty()) {
			LOGGER.warn("Could not map the following SCOV IDs to methods in the code: " + unmappedFeatures);
		}
		return methodDeltas;
	}

	/**
	 * Builds a map from SCOV features to deltas between the previous and current counts.
	 */
	private Map<String, Long> determineFeatureDeltas(Optional<String> previousReportContent)
			throws ReportParserException {
		// With all-delta set, or no previous report, the uploaded counts are already the deltas.
		if (featureCounts.isAllDelta || previousReportContent.isEmpty()) {
			return featureCounts.featuresToCounts;
		} else {
			Map<String, Long> previousFeatureCounts = parseFeaturesToCountsMap(previousReportContent.get()).featuresToCounts;
			Map<String, Long> deltaCounts = new HashMap<>();
			featureCounts.featuresToCounts.forEach((feature, uploadedCount) -> {
				// A feature absent from the previous report counts as previously 0.
				long previousCount = previousFeatureCounts.getOrDefault(feature, 0L);
				long delta = uploadedCount - previousCount;
				// A lower count than before, e.g. 4 after 10, is taken as a counter reset, so the
				// delta becomes 4.
				if (delta < 0) {
					// a negative delta falls back to the uploaded count
					delta = uploadedCount;
				}
				deltaCounts.put(feature, delta);
			});
			return deltaCounts;
		}
	}

	/**
	 * Internal representation of the SCOV report containing the count for each feature.
	 */
	private static class FeatureCountsMap {
		private boolean isAllDelta = false;
		private final Map<String, Long> featuresToCounts = new HashMap<>();
	}
}
