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

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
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
 * Common part of the coverage metric synchronizers, e.g. the
 * {@link LineCoverageMetricSynchronizer}.
 */
public abstract class CoverageMetricSynchronizerBase extends AnalysisStepBase {

	/** Parameter name for partition role */
	public static final String COVERAGE_PARTITION_GROUP_NAME_PARAMETER = "coverage-partition-group";

	/** Parameter deciding which group a partition belongs to */
	public static final String COVERAGE_PARTITION_GROUP_PATTERN_PARAMETER = "coverage-partition-pattern";

	/** Parameter naming the partition keeping track of coverable items */
	public static final String COVERABLE_PARTITION_PARAMETER = "coverable-partition";

	/** Parameter naming whether test code should be excluded */
	public static final String EXCLUDE_TEST_CODE_PARAMETER = "exclude-test-code";

	/**
	 * The {@link TokenElementIndex} from the project that holds the current
	 * content and shall be used to compute metrics on.
	 */
	@IndexAccess(value = { EIndexAccessMode.READ_ONLY }, indexName = "content")
	protected TokenElementIndex contentIndex;

	/**
	 * A delta computed on the content, detailing the changed keys in the
	 * {@link #contentIndex}. Used to adapt the metrics index for further keys.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/**
	 * The index that holds the computed metrics for the directly accessed files.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/**
	 * Its delta, not its content, decides which files need new line coverage metrics.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected LineCoverageUniformPathDeltaIndex lineCoverageUniformPathDeltaIndex;

	/**
	 * A delta computed on the line coverage. Used in conjunction with the line
	 * coverage index to only compute metrics for updated files
	 */
	@DeltaSource(LineCoverageUniformPathDeltaIndex.class)
	protected KeyDelta lineCoverageUniformPathDelta;

	/**
	 * The index that holds resource coverage information on line base
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected LineCoverageIndex lineCoverageIndex;

	/**
	 * Read only when excluding test code, to ask whether a path is test code.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected ExtendedResourceTypeIndex extendedResourceTypeIndex;

	/**
	 * A pattern deciding each partition group.
	 */
	@StepParameter(value = COVERAGE_PARTITION_GROUP_PATTERN_PARAMETER, optional = true)
	private final List<String> coveragePartitionPatternInput = new ArrayList<>();

	/**
	 * For each partition group, this parameter names the partition the covered
	 * values are stored in.
	 */
	@StepParameter(value = COVERAGE_PARTITION_GROUP_NAME_PARAMETER, optional = true)
	private final List<String> coveragePartitionGroupNameInput = new ArrayList<>();

	/**
	 * Specify whether test coverage shall exclude test code.
	 */
	@StepParameter(value = EXCLUDE_TEST_CODE_PARAMETER, optional = true)
	private boolean excludeTestCode = false;

	/**
	 * Name of the partitions used to store and track coverable elements
	 * corresponding to {@link #coveragePartitionGroupNameInput}
	 */
	@StepParameter(value = COVERABLE_PARTITION_PARAMETER, optional = true)
	private final List<String> coverablePartitionGroupInput = new ArrayList<>();

	/**
	 * Filtered partition which are used for computation.
	 */
	private final List<CoveragePartitionGroup> coveragePartitionGroups = new ArrayList<>();
	/**
	 * This index contains the coverage information to be used for the computations.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected ProbeCoverageIndex probeCoverageIndex;

	/**
	 * Delta which contains the newly added probe coverage information.
	 */
	@DeltaSource(ProbeCoverageIndex.class)
	protected KeyDelta probeCoverageDelta;

	/** Coverable partitions whose data has already been stored. */
	private final Set<String> storedCoverableData = new HashSet<>();
	/**
	 * The configured groups must be built before removeDeletedMetrics, because that uses them to
	 * find the partitions to clear.
	 */
	@Override
	public void execute() throws StorageException {
		// For the default configuration, add an additional partition group
		if (coveragePartitionGroupNameInput.isEmpty()) {
			// The pattern ".*" makes the default group take every line coverage partition.
			CoveragePartitionGroup group = new CoveragePartitionGroup(getDefaultCoveredPartitionName(),
					getDefaultCoverablePartitionName(), ".*");
			coveragePartitionGroups.add(group);
		}
		// The three group parameters are read in parallel by index, so the coverable and pattern
		// lists need at least as many entries as the name list, or get(i) throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < coveragePartitionGroupNameInput.size(); i++) {
			CoveragePartitionGroup group = new CoveragePartitionGroup(coveragePartitionGroupNameInput.get(i),
					coverablePartitionGroupInput.get(i), coveragePartitionPatternInput.get(i));
			coveragePartitionGroups.add(group);
		}

		removeDeletedMetrics();

		for (CoveragePartitionGroup partitionGroup : coveragePartitionGroups) {
			updateCoverageMetrics(partitionGroup);
		}
	}

	/**
	 * Return all uniform paths that were either added or changed in the content
	 * or in the given coverage delta.
	 */
	protected Set<String> getUniformPathsToUpdate(KeyDelta coverageDelta) {
		// A file is recomputed if either its content or its coverage changed. Both can change
		// coverable lines.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		keysToUpdate.addAll(coverageDelta.getAddedOrChangedKeysAsStrings());
		return keysToUpdate;
	}

	/** Extract updated line coverage volumes for the partition group */
	protected PairList<String, LineCoverageInfo> getLineCoverageInfosToUpdate(CoveragePartitionGroup partitionGroup,
			boolean includeMethodAccurate) throws StorageException {
		Set<String> keysToUpdate = getUniformPathsToUpdate(lineCoverageUniformPathDelta);
		// Skips loading entirely when nothing changed. Callers then get an empty list and store
		// nothing.
		if (keysToUpdate.isEmpty()) {
			return new PairList<>();
		}

		return loadLineCoverageInfosWithCorrection(new ArrayList<>(keysToUpdate), partitionGroup,
				includeMethodAccurate);
	}

	protected abstract void updateCoverageMetrics(CoveragePartitionGroup partitionGroup) throws StorageException;

	/**
	 * Loads the {@link LineCoverageInfo} objects from the store, makes necessary
	 * corrections using shallow parser information and returns them in the order
	 * of the given uniform paths. Only encountered line coverage infos matching
	 * the input partition group are included.
	 */
	private PairList<String, LineCoverageInfo> loadLineCoverageInfosWithCorrection(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {
		// Both lists line up with uniformPaths by index. The loop below relies on this.
		List<LineCoverageInfo> lineCoverageInfos = loadLineCoverageInfos(uniformPaths, partitionGroup,
				includeMethodAccurate);
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPaths);

		PairList<String, LineCoverageInfo> correctedLineCoverageInfos = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElementInfo = elementInfos.get(i);
			// Without content (for example a deleted file) there are no tokens to correct against,
			// so the path is left out of the result.
			if (tokenElementInfo == null) {
				continue;
			}
			LineCoverageInfo lineCoverageInfo = lineCoverageInfos.get(i);
			List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);

			boolean lineCoverageInfoPresent = lineCoverageInfo != null;
			// A file with content but no coverage still gets an info, so it is reported with its
			// coverable lines and no covered lines.
			if (!lineCoverageInfoPresent) {
				lineCoverageInfo = new LineCoverageInfo(false);
			}

			if (shouldExcludeFromCoverageComputation(tokenElementInfo.getUniformPath())) {
				// Excluded test code keeps its entry but has no coverable lines, so it adds
				// nothing to coverable or covered counts.
				lineCoverageInfo.setCoverableLines(CollectionUtils.emptySet());
			} else {
				correctLineCoverage(tokenElementInfo, lineCoverageInfo, entities, lineCoverageInfoPresent);
			}
			correctedLineCoverageInfos.add(uniformPaths.get(i), lineCoverageInfo);
		}
		return correctedLineCoverageInfos;
	}

	/**
	 * Loads and aggregates the {@link LineCoverageInfo} for the given uniform paths
	 * filtered by partition group. The result is a list of coverage infos in the
	 * same order as the given uniform paths.
	 */
	private List<LineCoverageInfo> loadLineCoverageInfos(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {

		// Filled with nulls so set(i) below keeps each result at its path's index. A null left
		// here means no matching coverage.
		List<LineCoverageInfo> lineCoverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			lineCoverageInfos.add(null);
		}

		// Filter the partitions based on the patterns
		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		// No partitions means there is no data
		if (partitions.isEmpty()) {
			return lineCoverageInfos;
		}
		Map<String, Map<String, LineCoverageInfo>> partitionCoverageInfos = lineCoverageIndex.getCoverageInfos(partitions,
				uniformPaths);

		for (String partition : partitions) {
			for (int i = 0; i < uniformPaths.size(); i++) {
				// Partitions are merged in the order returned by filterPartitions.
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(partition).get(uniformPaths.get(i));
				if (partitionCoverage == null) {
					continue;
				}
				// Method-accurate coverage is only merged if requested
				if (partitionCoverage.isMethodAccurate() && !includeMethodAccurate) {
					continue;
				}
				if (lineCoverageInfos.get(i) == null) {
					// The first matching info is used as the accumulator itself, so later
					// partitions are added into that loaded object.
					lineCoverageInfos.set(i, partitionCoverage);
				} else {
					lineCoverageInfos.get(i).addAll(partitionCoverage);
				}
			}
		}
		return lineCoverageInfos;
	}

	/**
	 * Corrects the line coverage in the given coverage info to compute coverable
	 * lines using the given {@link TokenElementInfo}, using information from the
	 * shallow parser if possible.
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverageInfo,
			List<ShallowEntity> entities, boolean coverageInfoPresent) {

		// Languages without a shallow parser keep the coverage exactly as loaded.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return;
		}

		Collection<ShallowEntity> coverableEntities = CoverableStatementUtils
				.filterNonCoverableStatements(ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
						EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE)));

		addLanguageDependentStatements(elementInfo, entities, coverableEntities);

		Set<Integer> coverableLines;
		if (coverageInfoPresent && CoverableVolumeUtils.useCoverableLinesFromCoverageReports(elementInfo.getLanguage())) {
			coverableLines = coverageInfo.getAllCoverableLines();
			if (elementInfo.getLanguage() == ELanguage.CPP) {
				removeExcludedLines(coverableLines, entities, elementInfo.getTokens());
			}
		} else {
			coverableLines = CoverableLineUtils.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities);
			if (elementInfo.getLanguage() == ELanguage.CPP) {
				removeExcludedLines(coverableLines, entities, elementInfo.getTokens());
			}

			// Intersects parsed lines with the report's lines. For example, parsed {3,4,5} and
			// report {4,5,9} give {4,5}.
			if (coverageInfoPresent && CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
				// a line can only be covered if it has coverable statements!
				coverableLines.retainAll(coverageInfo.getAllCoverableLines());
			}
		}
		coverageInfo.extendCoverageToStatements(coverableEntities);
		coverageInfo.setCoverableLines(coverableLines);
	}

	/**
	 * Whether the file with the given uniform path should be excluded from
	 * coverage calculations.
	 */
	private boolean shouldExcludeFromCoverageComputation(String uniformPath) throws StorageException {
		// With the parameter off, the type index is never queried.
		return excludeTestCode && extendedResourceTypeIndex.isTestCode(uniformPath);
	}

	/**
	 * Checks whether the file represented by the given {@link TokenElementInfo} and
	 * {@link ShallowEntity}s handles language-specific statements and adds them
	 * resp. to the given coverable elements.
	 */
	private static void addLanguageDependentStatements(TokenElementInfo elementInfo, List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		if (elementInfo.getLanguage() == ELanguage.CPP) {
			addCppConstructorsWithInitializerLists(entities, coverableEntities);
		}
	}

	/**
	 * Adds C++ constructors having an initializer list, so that the line
	 * containing the colon is coverable. This is not covered otherwise by the
	 * coverable statement extraction.
	 */
	private static void addCppConstructorsWithInitializerLists(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			// Only constructors are checked. Other methods with a colon are not added.
			if (!"constructor".equals(method.getSubtype())) {
				continue;
			}
			// -1 means the start tokens have no colon, so there is no initializer list.
			if (TokenStreamUtils.firstTokenOfType(method.ownStartTokens(), ETokenType.COLON) == -1) {
				continue;
			}
			coverableEntities.add(method);
		}
	}

	/**
	 * Returns the list of {@link ShallowEntity}s to be used to do the corrections.
	 * If supported, we don't use the ones that came with the element but parse
	 * the tokens again.
	 */
	/* package */ static List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// The stored entities are used unless one of the coverable-volume options is on. In that
		// case the tokens are parsed again.
		if (!CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())
				&& !CoverableVolumeUtils.useCoverableLinesFromCoverageReports(elementInfo.getLanguage())) {
			return elementInfo.getShallowEntitiesWithPreprocessorTokens();
		}

		try {
			return ShallowParserFactory.createParser(elementInfo.getLanguage()).parseTopLevel(elementInfo.getTokens());
		} catch (ShallowParserException e) {
			// A parse failure becomes an unchecked error and aborts the step instead of skipping
			// the file.
			throw new AssertionError("Expecting C++ parser to be present!", e);
		}
	}

	/**
	 * Removes all lines which are excluded by CTC/CTC++ skip pragmas or LCOV_EXCL
	 * comments.
	 */
	private static void removeExcludedLines(Set<Integer> coverableLines, Collection<ShallowEntity> coverableEntities,
			List<IToken> tokens) {
		LineBasedCtcSkipPragmaFilter coverableLinesCtcFilter = new LineBasedCtcSkipPragmaFilter();
		// The filter collects skipped lines as a side effect of the traversal. The selection
		// result itself is unused.
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesCtcFilter);
		coverableLines.removeAll(coverableLinesCtcFilter.getLinesInCtcSkip());
		coverableLines.removeAll(LcovExclusionFilter.computeExcludedLines(tokens, false));
	}

	/**
	 * Uses {@link #contentDelta} to remove the coverage metrics for all deleted
	 * elements.
	 */
	private void removeDeletedMetrics() throws StorageException {
		// Deleted paths are removed from every covered and coverable partition of all groups.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), getAllPartitionNames());
		}
	}

	private List<String> getAllPartitionNames() {
		// Covered partitions may repeat across groups, but coverable ones are deduplicated by the
		// set and appended after them.
		List<String> partitionNames = new ArrayList<>();
		Set<String> coverablePartitionNames = new HashSet<>();
		for (CoveragePartitionGroup coverageGroup : coveragePartitionGroups) {
			partitionNames.add(coverageGroup.getCoveredPartition());
			coverablePartitionNames.add(coverageGroup.getCoverablePartition());
		}
		partitionNames.addAll(coverablePartitionNames);
		return partitionNames;
	}

	/**
	 * Store the covered and coverable data in the {@link MetricsIndex}.
	 */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData,
			CoveragePartitionGroup group) throws StorageException {
		// With no coverable data, nothing is written, not even covered values.
		if (coverableData.isEmpty()) {
			return;
		}

		// For multiple partition roles, the same coverable partition can be encountered
		// several times. To avoid overwriting, we prevent storage of the coverable
		// volumes for the same partition. It's assumed that the coverable volume is
		// equal for all roles.
		if (storedCoverableData.contains(group.getCoverablePartition())) {
			// This coverable partition was already written by an earlier group, so only the
			// covered values are stored.
			metricsIndex.setValues(coveredData, group.getCoveredPartition());
		} else {
			storedCoverableData.add(group.getCoverablePartition());
			metricsIndex.setValues(Arrays.asList(coverableData, coveredData),
					Arrays.asList(group.getCoverablePartition(), group.getCoveredPartition()));
		}
	}

	protected abstract String getDefaultCoverablePartitionName();

	protected abstract String getDefaultCoveredPartitionName();

	/**
	 * Holds the information for a group of coverage partitions.
	 */
	protected static class CoveragePartitionGroup {
		/** Name of the partition to store the results in. */
		private final String coveredPartition;

		/** Name of the partition to store the maximum coverable values in. */
		private final String coverablePartition;

		/**
		 * Pattern which a partition must match such that it's contained in this
		 * partition group.
		 */
		private final Pattern pattern;

		/**
		 * Constructor.
		 */
		public CoveragePartitionGroup(String coveredPartition, String coverablePartition, String pattern) {
			this.coveredPartition = coveredPartition;
			this.coverablePartition = coverablePartition;
			// Matching is case-insensitive.
			this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		}

		/**
		 * Filters the given partitions by the {@link #pattern}.
		 */
		public List<String> filterPartitions(List<String> partitions) {
			// matches() requires the whole partition name to match. For example, "unit.*" accepts
			// "Unit-Tests" but not "my-unit".
			return CollectionUtils.filter(partitions, partition -> pattern.matcher(partition).matches());
		}

		/**
		 * @see #coveredPartition
		 */
		public String getCoveredPartition() {
			return coveredPartition;
		}

		/**
		 * @see #coverablePartition
		 */
		public String getCoverablePartition() {
			return coverablePartition;
		}

		/**
		 * @see #pattern
		 */
		public Pattern getPattern() {
			return pattern;
		}
	}

}
