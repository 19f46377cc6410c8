package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes coverage information with the metrics index. Computes the covered and coverable volumes (for lines) for a
 * set of resources based on their coverage information in the {@link LineCoverageIndex} and the
 * {@link LineCoverageUniformPathDeltaIndex} (to determine what coverage information needs to be updated).
 */
public abstract class CoverageMetricSynchronizerBase extends AnalysisStepBase {

	/**
	 * The parameter name for a mapping from the partition name for covered lines to a regular expression that needs
	 * to match on partition names to be included in the computation of metrics for covered lines. Can be specified
	 * multiple times in order to compute multiple sets of covered lines. Overrides the default coverage dimension, if
	 * specified.
	 */
	public static final String COVERAGE_PARTITION_GROUP_PARAMETER = "coverage-partition-group";
	
	/** Content index */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/** Content delta */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** Metrics index */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The uniform path delta index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected LineCoverageUniformPathDeltaIndex lineCoverageUniformPathDeltaIndex;

	/** The uniform path delta for the coverage index */
	@DeltaSource(LineCoverageUniformPathDeltaIndex.class)
	protected KeyDelta lineCoverageUniformPathDelta;

	/** The line coverage index for all tests */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected LineCoverageIndex lineCoverageIndex;

	/**
	 * The partition pattern pairs (as a list). Each pair contains a partition name for covered lines and a regular
	 * expression that needs to match on partition names to be included in the computation of metrics for covered lines.
	 */
	@StepParameter(value = COVERAGE_PARTITION_GROUP_PARAMETER, optional = true)
	private final PairList<String, String> coveragePartitionGroupInput = new PairList<>();

	/** The parsed partition groups */
	private List<CoveragePartitionGroup> coveragePartitionGroups;

	/** Probe coverage index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected ProbeCoverageIndex probeCoverageIndex;

	/** The probe coverage delta index */
	@DeltaSource(ProbeCoverageIndex.class)
	protected KeyDelta probeCoverageDelta;

	/** True when the coverable data partition has already been stored */
	private boolean coverableDataHasBeenStored = false;

	@Override
	public void execute() throws StorageException {
		// With no configured group, a single group matching every test partition is used, so the
		// default covered partition is always computed.
		if (coveragePartitionGroupInput.isEmpty()) {
			coveragePartitionGroupInput.add(getDefaultCoveredPartitionName(), ".*");
		}

		// Groups are built on every run from the raw input; the pattern is compiled here, so an
		// invalid regular expression fails the step before any metric is touched.
		coveragePartitionGroups = coveragePartitionGroupInput.stream()
				.map(pair -> new CoveragePartitionGroup(pair.getFirst(), pair.getSecond()))
				.collect(Collectors.toList());

		// Deletions run before any update and use all partition names, so a deleted path loses its
		// coverable value and every group's covered value together.
		removeDeletedMetrics();

		// Only the first group that stores data also writes the coverable partition; the later
		// groups write just their covered partition.
		for (CoveragePartitionGroup partitionGroup : coveragePartitionGroups) {
			updateCoverageMetrics(partitionGroup);
		}
	}

	/**
	 * Returns the line coverage (and the corrected coverable lines) for all resources that need to be updated.
	 */
	protected PairList<String, LineCoverageInfo> getLineCoverageInfosToUpdate(CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate)
			throws StorageException {
		// A path is recomputed if either its content or its coverage changed, because both affect
		// the covered and coverable volumes.
		Set<String> keysToUpdate = getUniformPathsToUpdate(lineCoverageUniformPathDelta);
		if (keysToUpdate.isEmpty()) {
			return new PairList<>();
		}
		return loadLineCoverageInfosWithCorrection(new ArrayList<>(keysToUpdate), partitionGroup, includeMethodAccurate);
	}

	/**
	 * Provides a list of uniform paths for which metrics values shall be (re)computed. Several
	 * {@link CoverageMetricSynchronizerBase} extensions may determine separate lists of uniform paths, if metric data
	 * for each "extension" must be synchronized on its own.
	 */
	protected final Set<String> getUniformPathsToUpdate(KeyDelta coverageDelta) {
		// Content changes are included because a code edit shifts coverable lines even when the
		// coverage data stays the same.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		keysToUpdate.addAll(coverageDelta.getAddedOrChangedKeysAsStrings());
		return keysToUpdate;
	}

	/**
	 * Update all coverage metrics for the given partition group.
	 */
	protected abstract void updateCoverageMetrics(CoveragePartitionGroup partitionGroup) throws StorageException;

	/**
	 * Loads the line coverage infos for all the given {@code uniformPaths}. The method ensures that every element in
	 * the list is non-null by replacing null instances with empty coverage infos. Paths without a content element are
	 * skipped. The method only matches test partitions matching {@code partitionGroup}.
	 * The {@code includeMethodAccurate} describes which coverage will be loaded.
	 *
	 * <ul>
	 * <li>{@code includeMethodAccurate==false}: Load only coverage that is not method-accurate</li>
	 * <li>{@code includeMethodAccurate==true}: Load all coverage</li>
	 * </ul>
	 */
	private PairList<String, LineCoverageInfo> loadLineCoverageInfosWithCorrection(
			List<String> uniformPaths, CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {
		List<LineCoverageInfo> lineCoverageInfos = loadLineCoverageInfos(uniformPaths, partitionGroup, includeMethodAccurate);
		// Both lists are indexed like uniformPaths, so position i in each refers to the same path.
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPaths);
		PairList<String, LineCoverageInfo> correctedLineCoverageInfos = new PairList<>();

		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElementInfo = elementInfos.get(i);
			// A path without a content element, for example one whose file was deleted, yields no
			// entry at all rather than an empty coverage.
			if (tokenElementInfo == null) {
				continue;
			}
			LineCoverageInfo lineCoverageInfo = lineCoverageInfos.get(i);
			List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);
			boolean lineCoverageInfoPresent = lineCoverageInfo != null;
			// A missing coverage becomes an empty info so the file still reports its coverable
			// lines with zero covered lines.
			if (!lineCoverageInfoPresent) {
				lineCoverageInfo = new LineCoverageInfo(false);
			}
			// The flag passes on whether the data came from a report, since an empty placeholder
			// has no coverable lines of its own to use.
			correctLineCoverage(tokenElementInfo, lineCoverageInfo, entities, lineCoverageInfoPresent);
			correctedLineCoverageInfos.add(uniformPaths.get(i), lineCoverageInfo);
		}

		return correctedLineCoverageInfos;
	}

	/**
	 * Loads the line coverage infos for all the given uniformPaths. Elements without coverage are null in the returned
	 * list. The method only matches test partitions matching {@code partitionGroup}. The
	 * {@code includeMethodAccurate} describes which coverage will be loaded.
	 * <ul>
	 * <li>{@code includeMethodAccurate==false}: Load only coverage that is not method-accurate</li>
	 * <li>{@code includeMethodAccurate==true}: Load all coverage</li>
	 * </ul>
	 */
	private List<LineCoverageInfo> loadLineCoverageInfos(
			List<String> uniformPaths, CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {
		// The list is pre-filled with null so results can be placed by index and paths without any
		// coverage stay null.
		List<LineCoverageInfo> lineCoverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			lineCoverageInfos.add(null);
		}

		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			return lineCoverageInfos;
		}

		Map<String, Map<String, LineCoverageInfo>> partitionCoverageInfos = lineCoverageIndex.getCoverageInfos(partitions, uniformPaths);
		for (String partition : partitions) {
			for (int i = 0; i < uniformPaths.size(); i++) {
				// Coverage from all matching partitions is merged into one info per path. The
				// first match is stored as is and later ones are added into it, so that first
				// object is mutated.
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(partition).get(uniformPaths.get(i));
				// Method-accurate coverage is skipped unless requested, so callers that need
				// line-level data only see line-level reports.
				if (partitionCoverage != null && (!partitionCoverage.isMethodAccurate() || includeMethodAccurate)) {
					if (lineCoverageInfos.get(i) == null) {
						lineCoverageInfos.set(i, partitionCoverage);
					} else {
						lineCoverageInfos.get(i).addAll(partitionCoverage);
					}
				}
			}
		}
		return lineCoverageInfos;
	}

	/**
	 * Apply data corrections for line coverage: Determine the coverable lines set from the element info. Repairs fully
	 * covered lines set.
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverageInfo, List<ShallowEntity> entities, boolean coverageInfoPresent) {
		// Without a shallow parser no statements can be derived, so the coverage info stays
		// uncorrected.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return;
		}

		Collection<ShallowEntity> coverableEntities = CoverableStatementUtils
				.filterNonCoverableStatements(ShallowEntityTraversalUtils
						.listEntitiesOfTypes(entities, EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE)));
		addLanguageDependentStatements(elementInfo, entities, coverableEntities);

		Set<Integer> coverableLines;
		// For languages whose reports list coverable lines, those lines are used, but only if a
		// report exists; otherwise the lines are derived from the parsed statements.
		if (coverageInfoPresent && CoverableVolumeUtils.useCoverableLinesFromCoverageReports(elementInfo.getLanguage())) {
			coverableLines = coverageInfo.getAllCoverableLines();
		} else {
			coverableLines = CoverableLineUtils.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities);

			if (elementInfo.getLanguage() == ELanguage.CPP) {
				removeExcludedLines(coverableLines, entities, elementInfo.getPreprocessedTokens());
			}

			// For paths selected by the C++ filter, derived lines are narrowed to those the report
			// also considers coverable. Example: derived {3,4,5} and report {4,5,9} leave {4,5}.
			if (coverageInfoPresent && CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
				coverableLines.retainAll(coverageInfo.getAllCoverableLines());
			}
		}

		// Coverage is extended to statements before the coverable set is installed, so both use
		// the same entity set.
		coverageInfo.extendCoverageToStatements(coverableEntities);
		coverageInfo.setCoverableLines(coverableLines);
	}

	/** Adds language dependent fixes to the list of coverable entities */
	private static void addLanguageDependentStatements(TokenElementInfo elementInfo, List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		switch (elementInfo.getLanguage()) {
		case CPP:
			addCppConstructorsWithInitializerLists(entities, coverableEntities);
			break;
		default:
		}
	}

	/**
	 * Add C++ constructors with initializer lists to the {@code coverableEntities} list. The entities from
	 * {@code entities} are inspected whether they are constructors and whether they have an initializer list.
	 */
	private static void addCppConstructorsWithInitializerLists(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			// A colon in the header marks an initializer list, which executes code, so such a
			// constructor counts as coverable.
			if ("constructor".equals(method.getSubtype())) {
				int firstHeaderColon = TokenStreamUtils.firstTokenOfType(method.ownStartTokens(),
						ETokenType.COLON);
				if (firstHeaderColon != -1) {
					coverableEntities.add(method);
				}
			}
		}
	}

	/**
	 * Returns the shallow entities which should be used to compute coverable lines. The set of coverable lines will be
	 * used for correcting the coverage and computing the coverable and covered volumes.
	 */
	/* package */static List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// The filter and report-based settings need a full C++ parse of the raw tokens instead of
		// the stored entities.
		boolean demandCppParser = CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())
				|| CoverableVolumeUtils.useCoverableLinesFromCoverageReports(elementInfo.getLanguage());
		if (!demandCppParser) {
			return elementInfo.getShallowEntitiesWithPreprocessorTokens();
		}
		try {
			return ShallowParserFactory.createParser(ELanguage.CPP).parseTopLevel(elementInfo.getTokens());
		} catch (ShallowParserException e) {
			// C++ parsing is expected to always be available, so a failure here is treated as a
			// broken setup, not as bad input.
			throw new AssertionError("Expecting C++ parser to be present!", e);
		}
	}

	/** Mutates {@code coverableLines} by removing lines that are explicitly excluded by the user. */
	private static void removeExcludedLines(Set<Integer> coverableLines,
			Collection<ShallowEntity> coverableEntities, List<IToken> tokens) {
		LineBasedCtcSkipPragmaFilter coverableLinesCtcFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesCtcFilter);
		coverableLines.removeAll(coverableLinesCtcFilter.getLinesInCtcSkip());
		coverableLines.removeAll(LcovExclusionFilter.computeExcludedLines(tokens));
	}

	/** Remove all metrics for resources that are deleted. */
	private void removeDeletedMetrics() throws StorageException {
		// The delete is skipped when no keys are deleted, which avoids a store call.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), getAllPartitionNames());
		}
	}

	/**
	 * Returns a list with all partition names of the coverable partition and all covered partitions.
	 */
	private List<String> getAllPartitionNames() {
		List<String> partitionNames = new ArrayList<>();
		partitionNames.add(getCoverablePartitionName());
		for (CoveragePartitionGroup coverageGroup : coveragePartitionGroups) {
			partitionNames.add(coverageGroup.getCoveredPartition());
		}

		return partitionNames;
	}

	/**
	 * Store the given covered and coverable data points in the partitions of the given partition group.
	 * The first store call stores the coverable data points, too.
	 */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData, CoveragePartitionGroup group)
			throws StorageException {
		// An empty batch stores nothing and does not consume the one-time coverable write.
		if (coverableData.isEmpty()) {
			return;
		}
		if (coverableDataHasBeenStored) {
			metricsIndex.setValues(coveredData, group.getCoveredPartition());
		} else {
			// The flag is set before the write, so later groups write only their covered partition
			// even if this write throws.
			coverableDataHasBeenStored = true;
			// Coverable and covered values are written in one call so both partitions are updated
			// together for the first group.
			metricsIndex.setValues(
					Arrays.asList(coverableData, coveredData),
					Arrays.asList(getCoverablePartitionName(), group.getCoveredPartition()));
		}
	}

	/**
	 * Return the sub-class specific name for the coverable partition.
	 */
	protected abstract String getCoverablePartitionName();

	/**
	 * Return the sub-class specific name for the default partition.
	 */
	protected abstract String getDefaultCoveredPartitionName();

	/**
	 * Represents one pair of covered lines partition name and corresponding regular expression partition name pattern.
	 */
	protected static class CoveragePartitionGroup {
		/**
		 * The covered lines partition name to be used in the {@link MetricsIndex} for this group of partitions that
		 * match the regular expression.
		 */
		private final String coveredPartition;

		/**
		 * A regular expression for matching names of test-partitions for which this partition group is declared to
		 * compute metrics.
		 */
		private final Pattern pattern;

		/**
		 * Wraps a covered lines partition name and corresponding regular expression and compiles the expression to an
		 * internal {@link Pattern} for later filtering.
		 */
		public CoveragePartitionGroup(String coveredPartition, String testPartitionPattern) {
			this.coveredPartition = coveredPartition;
			// Matching is case-insensitive and must cover the whole partition name, because
			// matches() is used, not find().
			this.pattern = Pattern.compile(testPartitionPattern, Pattern.CASE_INSENSITIVE);
		}

		/**
		 * Returns a list of names from the given list of partition names that are also a partition included in this
		 * covered partition group.
		 */
		public List<String> filterPartitions(List<String> partitions) {
			return CollectionUtils.filter(partitions, partition -> pattern.matcher(partition).matches());
		}

		/** Getter. */
		public String getCoveredPartition() {
			return coveredPartition;
		}

		/** Getter. */
		public Pattern getPattern() {
			return pattern;
		}
	}

}
