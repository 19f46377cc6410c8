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

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link ICoverageReportParser} for TIA-data provided by the ABAP Coverage Analyzer. */
public class SapCoverageReportParser extends CoverageReportParserBase
		implements IAbapScovHandlingParser, IUsageDataProvider {

	/**
	 * Length of the "->" separator, cut off along with the count so that the feature part excludes
	 * it, e.g. "F1->7" yields feature "F1".
	 */
	private static final int COVERAGE_FILE_COUNT_SEPARATOR_LENGTH = "->".length();

	// NOTE: These set when the parseCoverageReport method is called.
	// The extractUsageDataDelta method must only be called after the above method.

	/** {@link AbapScovMethodMappingIndex} set before parsing. */
	private AbapScovMethodMappingIndex mappingIndex;
	/** Parsed mappings of Scov-Ids to counts. */
	private FeatureCountsMap featureCounts;
	/**
	 * Filled by convertFeaturesToCoverage and kept index-aligned with methodSets:
	 * methodSets.get(i) holds the methods mapped to featuresWithPositiveCounts.get(i).
	 */
	private List<String> featuresWithPositiveCounts;
	private List<Set<MethodLocation>> methodSets;
	/**
	 * Union of all methodSets; extractUsageDataDelta reports exactly these locations, one pair per
	 * location.
	 */
	private Set<MethodLocation> methodLocations;

	@Override
	public void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex index) {
		mappingIndex = index;
	}

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// Fails fast unless setAbapScovMethodMappingIndex ran first; feature ids cannot be mapped
		// to methods without the index.
		CCSMAssert.isNotNull(mappingIndex, "Mapping index not properly initialized!");

		try {
			// Kept in a field because extractUsageDataDelta later reads the counts and the
			// all-delta flag from it.
			featureCounts = parseFeaturesToCountsMap(report);

			convertFeaturesToCoverage(coverageInfoRetriever, featureCounts);
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
	}

	/** Converts a map of coverage IDs to counts to coverage data. */
	private void convertFeaturesToCoverage(CoverageInfoRetriever coverageInfoRetriever,
			FeatureCountsMap featureCountsMap) throws StorageException {
		// Features with a zero count are dropped, so they map to no method and get no coverage.
		featuresWithPositiveCounts = CollectionUtils.filter(featureCountsMap.featuresToCounts.keySet(),
				feature -> featureCountsMap.featuresToCounts.get(feature) > 0);
		methodSets = mappingIndex.getMappings(featuresWithPositiveCounts);
		methodLocations = CollectionUtils.unionSetAll(methodSets);

		Map<String, List<MethodLocation>> locationsByUniformPath = methodLocations.stream()
				.collect(Collectors.groupingBy(MethodLocation::getUniformPath));
		// We must convert the keys from the map to a list to make sure, the order of the elements can be preserved in
		// the map.
		List<String> uniformPaths = new ArrayList<>(locationsByUniformPath.keySet());
		List<TokenElementInfo> elements = tokenElementIndex.getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); ++i) {
			String uniformPath = uniformPaths.get(i);
			TokenElementInfo element = elements.get(i);
			// A path with no stored content is skipped with a warning; the rest of the report
			// still counts.
			if (element == null) {
				LOGGER.warn("Could not obtain content for '" + uniformPath + "'. Coverage discarded for this file.");
				continue;
			}
			LineCoverageInfo lineCoverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
			// Coverage here comes from whole mapped methods, so it is flagged as method accurate.
			lineCoverageInfo.setMethodAccurate(true);

			TestGapLineCoverageUtils.appendToLineCoverageInfo(element, locationsByUniformPath.get(uniformPath),
					lineCoverageInfo);
		}
	}

	/** Parses features to coverage count mappings from the report string. */
	private static FeatureCountsMap parseFeaturesToCountsMap(String report) throws ReportParserException {
		FeatureCountsMap result = new FeatureCountsMap();
		boolean isOptionParsing = true;
		for (String line : StringUtils.splitLinesAsList(report)) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}

			// Option lines start with "#" and are only read before the first feature line; after
			// that a "#" line is parsed as a feature.
			if (isOptionParsing && line.startsWith("#")) {
				parseOption(line, result);
				continue;
			}
			// Else, stop option parsing. Option lines are only supported until the first feature line is encountered
			// from top to the bottom.
			isOptionParsing = false;

			// Splits at the last "->", so a feature id may itself contain "->": "A->B->3" gives
			// feature "A->B" and count "3".
			String countPart = StringUtils.getLastPart(line, "->");
			String feature = line.substring(0, line.length() - countPart.length() - COVERAGE_FILE_COUNT_SEPARATOR_LENGTH);
			try {
				// A repeated feature overwrites the earlier count instead of adding to it.
				result.featuresToCounts.put(feature, Long.parseLong(countPart));
			} catch (NumberFormatException e) {
				throw new ReportParserException("Invalid report format: " + countPart + " is not a valid count!", e);
			}
		}
		return result;
	}

	private static void parseOption(String optionLine, FeatureCountsMap result) throws ReportParserException {
		// Anything after "#all-delta=" other than "true" (ignoring case) gives false; every other
		// option aborts the parse.
		if (optionLine.startsWith("#all-delta=")) {
			boolean value = Boolean.parseBoolean(StringUtils.stripPrefix(optionLine, "#all-delta="));
			result.isAllDelta = value;
		} else {
			throw new ReportParserException("Unsupported option line in coverage report: " + optionLine);
		}
	}


	@Override
	public PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> previousReportContent)
			throws ReportParserException {
		Map<String, Long> featureDeltas = determineFeatureDeltas(previousReportContent);

		// Relies on fields set by parseCoverageReport, so it must only be called after parsing.
		Map<MethodLocation, Long> methodDeltas = mapFeatureDeltasToMethodDeltas(featureDeltas, featuresWithPositiveCounts, methodSets);

		PairList<MethodLocation, Long> locationAndDeltas = new PairList<>();
		for (MethodLocation newId : methodLocations) {
			// Every location comes from a positive-count feature, so methodDeltas holds a value
			// for each one.
			locationAndDeltas.add(newId, methodDeltas.get(newId));
		}
		return locationAndDeltas;
	}

	/**
	 * Coverage report files for SAP SCov can either contain deltas (all-delta is true) or total coverage (all-delta is
	 * false). For deltas, we simply do the assignment feature id to feature delta and continue with that. Otherwise,
	 * previousReportContent must be provided and in that path, we calculate said deltas.
	 */
	private Map<String, Long> determineFeatureDeltas(Optional<String> previousReportContent) throws ReportParserException {
		// With no previous report the uploaded counts are taken as the deltas as they stand.
		if (featureCounts.isAllDelta || previousReportContent.isEmpty()) {
			return featureCounts.featuresToCounts;
		}
		Map<String, Long> previousFeatureCounts = parseFeaturesToCountsMap(previousReportContent.get()).featuresToCounts;
		Map<String, Long> deltaCounts = new HashMap<>();
		featureCounts.featuresToCounts.forEach((feature, uploadedCount) -> {
			// A feature absent from the previous report counts from zero, so its whole count is
			// its delta.
			long previousCount = previousFeatureCounts.getOrDefault(feature, 0L);
			long delta = uploadedCount - previousCount;
			// A drop below the previous count means counting restarted, so the uploaded count is
			// the delta: previous 10, uploaded 4 gives 4, not -6.
			if (delta < 0) {
				delta = uploadedCount;
			}
			deltaCounts.put(feature, delta);
		});
		return deltaCounts;
	}

	/**
	 * Maps the deltas for features (given by SAP SCov) to deltas for methods (by using the previously constructed
	 * mapping index).<br/>
	 * If a feature is executed multiple times (one delta > 0), all methods will calculate usage data based on that
	 * delta.<br/>
	 * Unmapped features will be logged and ignored.
	 */
	static Map<MethodLocation, Long> mapFeatureDeltasToMethodDeltas(Map<String, Long> featureDeltas, List<String> features, List<Set<MethodLocation>> methodSets) {
		List<String> unmappedFeatures = new ArrayList<>();
		Map<MethodLocation, Long> methodDeltas = new HashMap<>();
		for (int i = 0; i < features.size(); ++i) {
			// Every entry of features must have a key in featureDeltas; a missing key fails on
			// unboxing.
			long featureDelta = featureDeltas.get(features.get(i));
			Set<MethodLocation> methodLocations = methodSets.get(i);
			if (methodLocations.isEmpty()) {
				unmappedFeatures.add(features.get(i));
			}
			for (MethodLocation location: methodLocations) {
				// A method mapped from several features gets the sum: deltas 2 and 5 for one
				// method give 7.
				methodDeltas.merge(location, featureDelta, Long::sum);
			}
		}
		if (!unmappedFeatures.isEmpty()) {
			LOGGER.warn("Could not map the following SCOV IDs to methods in the code: " + unmappedFeatures);
		}
		return methodDeltas;
	}

	/** Bundles data parsed from coverage reports used for this parser. */
	private static class FeatureCountsMap {
		/**
		 * Specifies whether the counts belonging to the features in this map are in fact deltas (to the latest previous
		 * coverage dump), i.e. added during SCOV session. Or they are cumulative coverage from that session.
		 */
		private boolean isAllDelta = false;

		private final Map<String, Long> featuresToCounts = new HashMap<>();
	}
}
