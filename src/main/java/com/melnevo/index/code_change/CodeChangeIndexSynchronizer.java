package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodLocation;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.CppLanguageFeatureParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Updates the code change index and the method info index for the scheduled
 * commit. Input deltas are merged before processing.
 *
 * How this step works:
 *      1. Load the new and old regions of the changed and deleted files
 *      2. Match old regions to new ones for each parent
 *      3. Detect refactorings
 *      4. Create method infos for the new regions and persist the results
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CodeChangeIndexSynchronizer extends CodeChangeIndexSynchronizerBase {

	/** Clone store passed to the region matcher. */
	private final MatchRegionCloneStore matchRegionCloneStore = new MatchRegionCloneStore();

	private static final Logger LOGGER = LogManager.getLogger();

	/** The history index is used to find the origin paths of files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	/**
	 * All new regions by path, branch-aware. Used to determine the new change
	 * regions of each path.
	 */
	private final SetMap<String, MatchRegion> allNewRegionsByPath = new SetMap<>();

	/**
	 * The changed paths and the paths of the new regions that are matched to at
	 * least one old region.
	 */
	private Set<String> pathsOfMatchedNewRegions = new HashSet<>();

	/** Collects all already known method information for the current branch. */
	private HashMap<String, MethodInfoContainer> methodsInfosAlreadyCollected = new HashMap<>();

	/** The content delta pertaining to the current batch. */
	private KeyDelta currentContentDelta;

	/** {@inheritDoc} */
	@Override
	protected void processSingleDeltaBatch(UnmodifiableCollection<IndexContainer> indexContainers,
			KeyDelta currentContentDeltaBatch) throws StorageException {
		currentContentDelta = currentContentDeltaBatch;
		methodsInfosAlreadyCollected = getAlreadyCollectedMethodContainers(getSchedulingCommit().getBranchName());

		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = matchOldCodeRegionsToNewOnes(
				indexContainers);

		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = matchNewRegionsToAllParents(
				parentsWithMethodMatchings);

		persistResults(parentsWithMethodMatchings, methodsWithAllMatches);
	}

	/**
	 * Collects for each new region the matched old region of every parent. Does
	 * not yet create the new method information.
	 * <p>
	 * Adds all new regions to {@link this#allNewRegionsByPath}.
	 */
	private ListMap<MatchRegion, MatchedRegionWrapper> matchNewRegionsToAllParents(
			PairList<IndexContainer, MethodRegionMatching> indexesWithMethodMatchings) throws StorageException {
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = new ListMap<>();
		// The set starts with every added or changed path, so those paths get fresh change regions
		// even when none of their new regions found a match.
		pathsOfMatchedNewRegions = new HashSet<>(currentContentDelta.getAddedOrChangedKeysAsStrings());
		ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex = new ListMap<>();
		for (Pair<IndexContainer, MethodRegionMatching> indexContainerWithMatching : indexesWithMethodMatchings) {
			List<MatchRegion> parentAwareNewRegions = indexContainerWithMatching.getSecond().newRegions;
			for (MatchRegion newRegion : parentAwareNewRegions) {
				IndexContainer indexesOfParent = indexContainerWithMatching.getFirst();
				MatchRegion matchedOldRegion = newRegion.getMatch();
				addNewRegionBranchAware(newRegion);
				// A match counts as semantically equivalent only when both regions carry the same
				// last change timestamp; an unmatched new region (null old region) is never
				// equivalent.
				boolean semanticallyEquivalent =
						matchedOldRegion != null && newRegion.getLastChangeTimestamp() == matchedOldRegion.getLastChangeTimestamp();
				// A wrapper is added for every parent, matched or not, so a new region normally
				// ends up with one entry per parent commit.
				MatchedRegionWrapper match = new MatchedRegionWrapper(matchedOldRegion, semanticallyEquivalent);
				methodsWithAllMatches.add(newRegion, match);

				if (matchedOldRegion != null) {
					pathsOfMatchedNewRegions.add(newRegion.getUniformPath());
					matchedRegionsByIndex.add(indexesOfParent, match);
				}
			}
		}
		// Must run before the method infos are loaded, so that regions dropped here are not looked
		// up in the parent indexes.
		removeMethodsAlreadyMatchedInPreviousRun(methodsWithAllMatches);
		setMethodInfosOnOldRegions(matchedRegionsByIndex);
		return methodsWithAllMatches;
	}

	/**
	 * Add new region to {@link this#allNewRegionsByPath}, replacing an equal
	 * region with an older last change timestamp.
	 */
	private void addNewRegionBranchAware(MatchRegion newRegion) {
		String uniformPath = newRegion.getUniformPath();
		Set<MatchRegion> regionsInFile = allNewRegionsByPath.getCollectionOrEmpty(uniformPath);
		// An equal region already stored for this path with an older timestamp is dropped first,
		// so the newest timestamp wins across the branches of several parents. An equal region
		// with a newer or equal timestamp stays, and the set keeps it instead of the new one.
		if (regionsInFile.contains(newRegion)) {
			regionsInFile.removeIf(region -> region.equals(newRegion) && region.getLastChangeTimestamp() < newRegion.getLastChangeTimestamp());
		}
		allNewRegionsByPath.add(uniformPath, newRegion);
	}

	/**
	 * Removes all new regions whose number of matches differs from the number of
	 * parent commits.
	 */
	private void removeMethodsAlreadyMatchedInPreviousRun(ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches) {
		// A region seen for only some parents in this batch has fewer entries than there are
		// parent commits. For example, with two parents and one entry, the region is removed and
		// gets no new method info here.
		Set<MatchRegion> regionsAlreadyMatchedInPreviousRun = CollectionUtils.filterToSet(methodsWithAllMatches.getKeys(),
				region -> methodsWithAllMatches.getCollection(region).size() != getParentCommitCount());
		for (MatchRegion region : regionsAlreadyMatchedInPreviousRun) {
			methodsWithAllMatches.removeCollection(region);
		}
	}

	/**
	 * Loads the method infos of the matched old regions from the method info index
	 * of the respective parent and sets them on the matched region wrappers.
	 */
	private static void setMethodInfosOnOldRegions(ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex) throws StorageException {
		for (IndexContainer index : matchedRegionsByIndex.getKeys()) {
			PairList<String, OffsetBasedRegion> oldRegionsByUniformPath = new PairList<>();
			List<MatchedRegionWrapper> matchedRegions = matchedRegionsByIndex.getCollection(index);
			for (MatchedRegionWrapper entry : matchedRegions) {
				// The old region is both the key path and the region, because the method info
				// index addresses entries by path and exact offsets.
				oldRegionsByUniformPath.add(entry.getOldRegion().getUniformPath(), entry.getOldRegion());
			}
			Map<MethodLocation, MethodInfo> oldMethodInfos = index.getMethodInfoIndex()
					.getMethodInfoMapForExactPaths(oldRegionsByUniformPath);
			for (MatchedRegionWrapper matchedRegion : matchedRegions) {
				MethodLocation methodLocation = new MethodLocation(matchedRegion.getOldRegion().getUniformPath(),
						matchedRegion.getOldRegion());
				// Stores null when the parent index has no info for that exact location.
				matchedRegion.setMethodInfo(oldMethodInfos.get(methodLocation));
			}
		}
	}

	/**
	 * Loads the new regions of the changed files and the old regions of the
	 * changed and deleted files for each parent commit, adds them to the unmatched
	 * regions of that parent, matches them and detects refactorings.
	 *
	 * @param indexesOfParentCommits All indexes from parent commits.
	 * @return The region matching for each parent index container
	 */
	private PairList<IndexContainer, MethodRegionMatching> matchOldCodeRegionsToNewOnes(UnmodifiableCollection<IndexContainer> indexesOfParentCommits) throws StorageException {
		List<String> changedFiles = currentContentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> changedElementContents = getChangedElementContents(changedFiles);
		List<ElementHistoryEntry> changedHistoryEntries = getChangedHistoryContents(changedFiles);
		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = new PairList<>();
		for (IndexContainer indexContainer : indexesOfParentCommits) {
			// The unmatched regions are kept per pair of current and parent branch, so regions
			// left over from earlier batches take part in the matching again.
			MethodRegionMatching methodMatching = getUnmatchedRegions(getSchedulingCommit().getBranchName(),
					indexContainer.getCommit().getBranchName());
			updateMethodMatching(changedFiles, changedElementContents, changedHistoryEntries, methodMatching,
					indexContainer);
			// Matching must come before refactoring detection, which only looks at regions that
			// are already matched.
			matchRegions(methodMatching, indexContainer);
			detectRefactorings(indexContainer, methodMatching);
			parentsWithMethodMatchings.add(indexContainer, methodMatching);
		}
		return parentsWithMethodMatchings;
	}

	/** Loads history entries for all changed paths. */
	private List<ElementHistoryEntry> getChangedHistoryContents(List<String> changedFiles) throws StorageException {
		// Skips the index lookup entirely for batches without added or changed files.
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}
		// The result is indexed in parallel with changedFiles and with the contents list, which
		// insertNewAndOldRegionsFromContentDelta relies on through the shared index i.
		return historyIndex.getValues(changedFiles, true);
	}

	/** Loads contents for all changed paths. */
	private List<TokenElementInfo> getChangedElementContents(List<String> changedFiles) throws StorageException {
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}
		return getContentInfoIndex().getValues(changedFiles, true);
	}

	/**
	 * Loads the regions of the given paths from the given indexes and adds them
	 * to the old regions of the matching. Paths without content are skipped.
	 */
	private void insertRegions(MethodRegionMatching methodMatching, TokenElementIndex contentIndex,
							   CodeChangeIndex codeChangeIndex, List<String> paths) throws StorageException {
		// Both lookups return lists in the order of the paths, so index i refers to the same file
		// in both; null content means the path does not exist in the parent.
		List<TokenElementInfo> elements = contentIndex.getValues(paths);
		List<ChangeRegions> changeRegions = codeChangeIndex.getValues(paths);
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) != null) {
				methodMatching.oldRegions.addAll(loadRegionsForFile(elements.get(i), changeRegions.get(i), null));
			}
		}
	}

	/**
	 * Determines all changed regions in old and new state.
	 * <p>
	 * This first relies on the information in the content delta. For old regions of
	 * changed files, we use the indexes of the parent commits. Finally, for files
	 * that are deleted in this commit, all old regions are treated as changed.
	 */
	private void updateMethodMatching(List<String> changedFiles, List<TokenElementInfo> changedElementContents,
									  List<ElementHistoryEntry> changedHistoryEntries, MethodRegionMatching methodMatching, IndexContainer oldIndexContainer) throws StorageException {
		insertNewAndOldRegionsFromContentDelta(changedFiles, changedElementContents, changedHistoryEntries,
				methodMatching,
				oldIndexContainer);
		// Deleted paths that were already handled for this pair of branches are filtered out, so
		// their old regions are never added twice.
		List<String> unhandledDeletedPaths =
				updateHandledDeletedPaths(getSchedulingCommit().getBranchName(),
						oldIndexContainer.getCommit().getBranchName(),
						currentContentDelta.getDeletedKeysAsStrings()
				);

		// Without unhandled deleted paths there is nothing more to load from the parent.
		if (unhandledDeletedPaths.isEmpty()) {
			return;
		}

		insertRegions(methodMatching, oldIndexContainer.getContentIndex(),
				oldIndexContainer.getCodeChangeIndex(),
				unhandledDeletedPaths);
	}

	/**
	 * Returns the subset of the given paths that were not handled yet for the
	 * given branches. These are the paths that need to be processed. Adds the
	 * unhandled paths to the set of already handled deleted paths.
	 */
	private List<String> updateHandledDeletedPaths(String currentBranch, String parentBranch,
												   List<String> deletedPaths) throws StorageException {
		Set<String> alreadyHandledDeletedPaths = getAlreadyHandledDeletedPaths(currentBranch, parentBranch);
		List<String> unhandledPaths = CollectionUtils.filter(deletedPaths,
				path -> !alreadyHandledDeletedPaths.contains(path)
		);
		// Records the returned paths as handled, so the next call for the same pair of branches
		// skips them.
		alreadyHandledDeletedPaths.addAll(unhandledPaths);
		setAlreadyHandledDeletedPaths(currentBranch, parentBranch, alreadyHandledDeletedPaths);
		return unhandledPaths;
	}

	/**
	 * Determines all new and old regions of <b>changed files</b>. These are all new
	 * regions, as well as all old regions of the changed paths and their origin
	 * paths (which will be retrieved from the parent commit index)
	 */
	private void insertNewAndOldRegionsFromContentDelta(List<String> changedPaths,
														List<TokenElementInfo> changedElementContents, List<ElementHistoryEntry> changedHistoryEntries,
														MethodRegionMatching methodRegionMatching, IndexContainer oldIndexContainer)
			throws StorageException {
		if (changedPaths.isEmpty()) {
			return;
		}

		// Relies on the contents list and the history entry list having the same length and order
		// as the changed paths.
		for (int i = 0; i < changedElementContents.size(); i++) {
			TokenElementInfo changedElement = changedElementContents.get(i);
			// New regions get no existing change regions here (null), so their timestamps stay at
			// the commit timestamp until refactoring detection adjusts them.
			methodRegionMatching.newRegions
					.addAll(loadRegionsForFile(changedElement, null, changedHistoryEntries.get(i).getOriginPath()));
		}

		Stream<String> originPaths = changedHistoryEntries.stream().map(ElementHistoryEntry::getOriginPath)
				.filter(Objects::nonNull);
		// Origin paths come first and duplicates are removed, so a file copied from a path that
		// also changed is loaded only once.
		List<String> allOldPaths = Stream.concat(originPaths, changedPaths.stream())
				.distinct().collect(Collectors.toList());

		// Changed and origin paths share the handled-paths record with the deleted paths, so a
		// path loaded as old here is not loaded again as deleted.
		allOldPaths = updateHandledDeletedPaths(getSchedulingCommit().getBranchName(),
				oldIndexContainer.getCommit().getBranchName(),
				allOldPaths
		);

		insertRegions(methodRegionMatching, oldIndexContainer.getContentIndex(),
				oldIndexContainer.getCodeChangeIndex(),
				allOldPaths);
	}

	/**
	 * Determines all regions for each method entity in a file. For languages
	 * without shallow parser the whole file is a single region.
	 *
	 * @param changeRegions Existing change regions of the file, if any. If provided, the last change timestamps
	 *                      of the created regions are taken from the matching {@link ChangeRegion}s.
	 * @param originPath    The path from which the given TokenElement was copied, if it was copied.
	 */
	private List<MatchRegion> loadRegionsForFile(TokenElementInfo element, @Nullable ChangeRegions changeRegions,
												 @Nullable String originPath) {
		List<MatchRegion> targetList = new ArrayList<>();
		// A completely filtered file yields no regions at all.
		if (element.isFilteredCompletely()) {
			return targetList;
		}

		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			// Without a shallow parser the whole file becomes one region.
			targetList.add(fixTimestamp(
					new MatchRegion(getSchedulingCommit().getTimestamp(), element, originPath),
					changeRegions
			));
			return targetList;
		}

		List<ShallowEntity> entities = CodeChangeUtils.getRawOrShallowEntities(element);
		// A parsed file without entities yields no regions, unlike an unsupported language, which
		// still yields a whole-file region.
		if (entities.isEmpty()) {
			return targetList;
		}

		Map<String, List<IToken>> aliases = extractAliases(entities);

		CounterSet<String> idCounters = new CounterSet<>();
		// Returning false stops descent into a matched method, so nested methods never get regions
		// of their own; other entities are traversed further.
		ShallowEntityTraversalUtils.traverseWithKey(entities, (pathToEntity, entity) -> {
			// Method entities whose subtype contains "declaration" are skipped, so only methods
			// with bodies become regions.
			if (isMethodAndNotFiltered(entity, element) && !entity.getSubtype().contains("declaration")) {
				MethodMatchRegion matchRegion = new MethodMatchRegion(
						getSchedulingCommit().getTimestamp(), element, entity, pathToEntity, originPath, idCounters,
						aliases);
				targetList.add(fixTimestamp(matchRegion, changeRegions));
				return false;
			}
			return true;
		});
		return targetList;
	}

	private static Map<String, List<IToken>> extractAliases(List<ShallowEntity> entities) {
		// Only the first token of the first entity decides the language; alias mappings are built
		// only for C++ and are empty otherwise.
		List<IToken> tokens = entities.get(0).getAllTokens();
		if (!tokens.isEmpty() && tokens.get(0).getLanguage() == ELanguage.CPP) {
			return CppLanguageFeatureParser.getAliasMapping(tokens);
		}
		return Collections.emptyMap();
	}

	private static boolean isMethodAndNotFiltered(ShallowEntity entity, TokenElementInfo element) {
		return entity.getType() == EShallowEntityType.METHOD
				&& !Deletion.isFilteredOffset(entity.getStartOffset(), element.getFilterDeletions());
	}

	private static MatchRegion fixTimestamp(MatchRegion matchRegion, ChangeRegions changeRegions) {
		if (changeRegions != null) {
			// findRegion signals a missing region by failing an assertion, which is caught so that
			// the region keeps the commit timestamp instead of aborting the step.
			try {
				ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
				matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
			} catch (AssertionError e) {
				LOGGER.error(
						"Failed to update timestamp for match region. This should only occur if the parser "
								+ "implementation changes significantly in a patch release. As a consequence, the findings "
								+ "tracking may show existing findings incorrectly as 'findings in changed code' for this "
								+ "commit. The issue should be resolved automatically in subsequent commits or upon full "
								+ "reanalysis.",
						e);
			}
		}
		return matchRegion;
	}

	/** Matches the old regions to the new ones. */
	private void matchRegions(MethodRegionMatching methodMatching, IndexContainer indexContainer)
			throws StorageException {
		new RegionMatcher(methodMatching)
				.performMatching(matchRegionCloneStore, getSchedulingCommit().getBranchName(),
						indexContainer.getCommit().getBranchName(), this::getContentForRegions);
	}

	/** Detects renamed/moved methods and marks them as refactoring. */
	private void detectRefactorings(IndexContainer indexContainer, MethodRegionMatching methodMatching)
			throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		RefactoringDetector refactoringDetector = getRefactoringDetector(getSchedulingCommit().getBranchName(),
				parentBranch);
		// Renamings must be detected before content and entities are loaded, because that step
		// loads the changed regions.
		refactoringDetector.detectRenamingsAndLoadChangedRegions(methodMatching.newRegions);
		// The marking step that follows needs content and shallow entities on both sides of every
		// match.
		ensureRegionsHaveContentAndEntities(indexContainer, methodMatching);
		refactoringDetector.markIfRefactoredAndSetLastChangeTimestamp(methodMatching.newRegions);
		// The detector is written back, so its state carries over to later batches for the same
		// pair of branches.
		setRefactoringDetector(getSchedulingCommit().getBranchName(), parentBranch, refactoringDetector);
	}

	/**
	 * Ensures that all matched old and new regions have content and shallow
	 * entities.
	 */
	private void ensureRegionsHaveContentAndEntities(IndexContainer indexContainer,
													 MethodRegionMatching methodRegionMatching) throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		List<MatchRegion> matchedNewRegions = CollectionUtils.filter(methodRegionMatching.newRegions,
				MatchRegion::isMatched);
		List<MatchRegion> matchedOldRegions = CollectionUtils.filter(methodRegionMatching.oldRegions,
				MatchRegion::isMatched);
		// The boolean selects whether the regions are handled as new (true) or old (false)
		// content.
		RegionMatcher.ensureRegionsHaveContent(getSchedulingCommit().getBranchName(), parentBranch, matchedNewRegions,
				true,
				this::getContentForRegions
		);
		RegionMatcher.ensureRegionsHaveContent(getSchedulingCommit().getBranchName(),
				parentBranch,
				matchedOldRegions,
				false,
				this::getContentForRegions
		);
		// New regions load from the current content index and their matches from the parent, while
		// old regions use the reverse order.
		ensureMethodsHaveShallowEntities(matchedNewRegions, getContentInfoIndex(),
				indexContainer.getContentIndex());
		ensureMethodsHaveShallowEntities(matchedOldRegions, indexContainer.getContentIndex(),
				getContentInfoIndex());
	}

	/**
	 * Persists the results of the previous steps: creates method infos for all new
	 * regions that have none yet, persists the method containers and unmatched
	 * regions, stores the new change regions and removes the deleted keys from the
	 * code change index.
	 */
	private void persistResults(PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings,
								ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches) throws StorageException {
		// Regions whose path already holds a method info for them in the collected containers are
		// skipped, so a region reached again in a later batch is not recreated.
		Set<MatchRegion> unanalyzedRegions = methodsWithAllMatches.getKeys().stream().filter(key -> {
			MethodInfoContainer container = methodsInfosAlreadyCollected.get(key.getUniformPath());
			return container == null || container.getMethodInfoNoDowncasting(key) == null;
		}).collect(Collectors.toSet());

		for (MatchRegion newRegion : unanalyzedRegions) {
			List<MatchedRegionWrapper> matchedRegions = methodsWithAllMatches.getCollection(newRegion);
			// Fails when a region does not have exactly one wrapper per parent, which the removal
			// of partly matched regions above should have ensured.
			assertNumberOfMethodPredecessors(newRegion, matchedRegions);
			MethodInfoContainer newContainerForSingleMethod = createMethodInfo(newRegion, matchedRegions);
			// Languages without methods and methods without children yield no method info.
			if (newContainerForSingleMethod == null) {
				continue;
			}
			// A path that already has a container gets the new method merged into it instead of
			// replacing it.
			methodsInfosAlreadyCollected.merge(newRegion.getUniformPath(), newContainerForSingleMethod,
					MethodInfoContainer::merge);
		}

		persistMethodContainers(indexesWithRegionMatchings);

		PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues();
		if (!newChangeValues.isEmpty()) {
			getCodeChangeIndex().setValues(newChangeValues);
		}

		removeDeletedKeys();
	}

	private void assertNumberOfMethodPredecessors(MatchRegion newRegion, List<MatchedRegionWrapper> matchedRegions) {
		CCSMAssert.isTrue(matchedRegions.size() == getParentCommitCount(),
				"Expected equal number of parent branches and (dummy) predecessors for region " + newRegion);
	}

	private void persistMethodContainers(
			PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings) throws StorageException {
		for (int i = 0; i < indexesWithRegionMatchings.size(); i++) {
			IndexContainer indexContainer = indexesWithRegionMatchings.getFirst(i);
			MethodRegionMatching methodMatching = indexesWithRegionMatchings.getSecond(i);
			// Unmatched regions must be persisted before the method containers, because persisting
			// them removes the matched regions from the matching.
			persistUnmatchedRegions(methodMatching, indexContainer.getCommit().getBranchName());
		}

		PairList<String, MethodInfoContainer> allMethodInfoContainers = new PairList<>();
		for (Map.Entry<String, MethodInfoContainer> pathAndContainer : methodsInfosAlreadyCollected.entrySet()) {
			allMethodInfoContainers.add(pathAndContainer.getKey(), pathAndContainer.getValue());
		}

		// The collected containers are stored per branch and loaded back at the start of the next
		// batch.
		setAlreadyCollectedMethodContainers(getSchedulingCommit().getBranchName(), methodsInfosAlreadyCollected);
		getMethodInfoIndex().setMethodContainers(allMethodInfoContainers);
		// Removal runs after setMethodContainers, so added or changed paths that received no
		// containers lose their stale entries.
		removeDeletedMethodInfosExcept(methodsInfosAlreadyCollected.keySet());
	}

	/** Removes all deleted keys from the code change index. */
	private void removeDeletedKeys() throws StorageException {
		if (!currentContentDelta.getDeletedKeys().isEmpty()) {
			getCodeChangeIndex().removeValues(currentContentDelta.getDeletedKeysAsStrings());
		}
	}

	private MethodInfoContainer createMethodInfo(MatchRegion newRegion, List<MatchedRegionWrapper> matchedRegions) {
		// A region that is not a MethodMatchRegion is never treated as an empty method here.
		if (ELanguage.languageHasMethods(newRegion.getLanguage()) && !isEmptyMethodRegion(newRegion)) {
			MethodInfo newMethodInfo = new MethodInfoForRegionCreator(getSchedulingCommit())
					.createMethodInfoForParents(newRegion, matchedRegions);
			return new MethodInfoContainer(newRegion, newMethodInfo);
		} else {
			return null;
		}
	}

	/**
	 * Removes the method info entries of all deleted files and of all added or
	 * changed files that are not in the given keys.
	 */
	private void removeDeletedMethodInfosExcept(Collection<String> keysToKeep) throws StorageException {
		// Added or changed paths without a collected container are deleted too, as well as every
		// deleted path.
		Set<String> keysToDelete = CollectionUtils.differenceSet(
				currentContentDelta.getAddedOrChangedKeysAsStrings(),
				keysToKeep);
		keysToDelete.addAll(currentContentDelta.getDeletedKeysAsStrings());
		getMethodInfoIndex().removeValues(new ArrayList<>(keysToDelete));
	}

	/**
	 * Returns true if the region is a method without any children and should
	 * therefore be ignored.
	 */
	private static boolean isEmptyMethodRegion(MatchRegion region) {
		return region instanceof MethodMatchRegion methodMatchRegion && !methodMatchRegion.hasChildren();
	}

	/** Finds the updated change regions for all changed and matched paths. */
	private PairList<String, ChangeRegions> determineNewChangeValues() throws StorageException {
		PairList<String, ChangeRegions> newChangeValues = new PairList<>();

		// Copied into a list so that the paths and the lookup results share the same order.
		List<String> pathsList = new ArrayList<>(pathsOfMatchedNewRegions);
		List<ChangeRegions> existingChangeRegionsList = getCodeChangeIndex().getValues(pathsList);
		for (int i = 0; i < pathsList.size(); i++) {
			// Returns null for paths without new regions; createOrUpdateChangeRegions handles that
			// as an empty set.
			Set<MatchRegion> newRegions = allNewRegionsByPath.getCollection(pathsList.get(i));
			ChangeRegions changeRegions = createOrUpdateChangeRegions(existingChangeRegionsList.get(i), newRegions);
			newChangeValues.add(pathsList.get(i), changeRegions);
		}

		return newChangeValues;
	}

	/**
	 * Returns updated change regions based on the previous change regions and the
	 * new regions of this process.
	 * <p>
	 * If the creation timestamp of <code>oldChangeRegions</code> is equal or higher
	 * than the timestamp of this commit, then the change regions were already
	 * processed during this scheduling run. In that case, we update the existing
	 * change regions; otherwise, we recreate the change regions of the current
	 * timestamp.
	 */
	private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions, Set<MatchRegion> newRegions) {

		// With no new regions, a fresh result has an empty region list.
		if (newRegions == null) {
			newRegions = new HashSet<>();
		}

		// For example, with a commit timestamp of 100, stored regions created at 90 are rebuilt,
		// while regions created at 100 or later come from an earlier batch of this run and are
		// updated in place.
		if (oldChangeRegions == null ||
				oldChangeRegions.getCreationTimestamp() < getSchedulingCommit().getTimestamp()) {
			ChangeRegions result = new ChangeRegions(getSchedulingCommit().getTimestamp());
			for (MatchRegion region : newRegions) {
				result.getRegions()
						.add(new ChangeRegion(region.getStart(), region.getEnd(),
								region.getLastChangeTimestamp()));
			}
			// Regions are built in the order of the hash set and then sorted.
			result.sortRegions();
			return result;
		} else {
			for (MatchRegion region : newRegions) {
				// Only regions that replaceRegion matches are changed; the others created in this
				// run stay as they are.
				oldChangeRegions.replaceRegion(
						new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
			}
			return oldChangeRegions;
		}
	}

	/**
	 * Ensures all method regions from the list and their matches have a loaded {@link ShallowEntity}.
	 *
	 * @param matchedRegions The list of {@link MatchRegion}s to process.
	 */
	private static void ensureMethodsHaveShallowEntities(List<MatchRegion> matchedRegions,
														 TokenElementIndex contentIndex, TokenElementIndex matchContentIndex) throws StorageException {
		List<MethodMatchRegion> incompleteMethods = new ArrayList<>();
		List<MethodMatchRegion> incompleteMatchedMethods = new ArrayList<>();
		for (MatchRegion region : matchedRegions) {
			if (region instanceof MethodMatchRegion method) {
				addMethodIfIncomplete(method, incompleteMethods);
				// The cast assumes that a method region is always matched to another method
				// region; the caller passes only matched regions.
				MethodMatchRegion matchedMethod = (MethodMatchRegion) method.getMatch();
				addMethodIfIncomplete(matchedMethod, incompleteMatchedMethods);
			}
		}

		loadShallowEntities(contentIndex, incompleteMethods);
		loadShallowEntities(matchContentIndex, incompleteMatchedMethods);
	}

	/**
	 * Adds the given {@link MethodMatchRegion} to the given list if its {@link MethodMatchRegionContent} has a path
	 * to the entity but does not contain an {@link ShallowEntity}.
	 */
	private static void addMethodIfIncomplete(MethodMatchRegion method,
											  List<MethodMatchRegion> incompleteMethods) {
		// Regions without a path to their entity cannot be loaded again and are skipped.
		if (method.getContent().getPathToEntity() != null && method.getContent().getEntity() == null) {
			incompleteMethods.add(method);
		}
	}

	/**
	 * Populates the {@link MethodMatchRegionContent} entities of the given methods with loaded {@link ShallowEntity}.
	 */
	private static void loadShallowEntities(TokenElementIndex contentIndex, List<MethodMatchRegion> incompleteMethods)
			throws StorageException {
		if (incompleteMethods.isEmpty()) {
			return;
		}
		// Each file is loaded once, even when several of its methods are missing entities.
		List<String> distinctUniformPaths = incompleteMethods.stream()
				.map(MatchRegion::getUniformPath).distinct()
				.collect(Collectors.toList());
		List<TokenElementInfo> contents = contentIndex.getValues(distinctUniformPaths);

		HashMap<String, List<ShallowEntity>> shallowEntitiesForUniformPath = new HashMap<>();
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			shallowEntitiesForUniformPath.put(distinctUniformPaths.get(i),
					CodeChangeUtils.getRawOrShallowEntities(contents.get(i)));
		}

		for (MethodMatchRegion method : incompleteMethods) {
			MethodMatchRegionContent content = method.getContent();
			ShallowEntity entity = ShallowEntityTraversalUtils.getEntityFromListWithKey(
					shallowEntitiesForUniformPath.get(method.getUniformPath()),
					content.getPathToEntity());
			// Fails when the stored entity path no longer resolves in the loaded content.
			CCSMAssert.isNotNull(entity, "Could not find entity " + Arrays.toString(
					content.getPathToEntity()) + " in file " + method.getUniformPath());
			content.setEntity(entity);
		}
	}

	/**
	 * Stores the content of the regions to persist as well as the remaining unmatched regions.
	 *
	 * @param parentBranch The parent branch which the old content were matched with.
	 */
	private void persistUnmatchedRegions(MethodRegionMatching methodMatching, String parentBranch) {
		String branchName = getSchedulingCommit().getBranchName();
		List<MatchRegion> newRegionsToPersist = CollectionUtils.filter(
				methodMatching.newRegions, MatchRegion::shouldBePersisted);
		// The boolean marks new (true) and old (false) content, the same as when the content is
		// loaded.
		setContentForRegions(branchName, parentBranch, newRegionsToPersist, true);

		List<MatchRegion> oldRegionsToPersist = CollectionUtils.filter(
				methodMatching.oldRegions, MatchRegion::shouldBePersisted);
		setContentForRegions(branchName, parentBranch, oldRegionsToPersist, false);

		// Only regions still unmatched after this commit are kept for later batches of this pair
		// of branches.
		methodMatching.removeMatchedRegions();
		setUnmatchedRegions(branchName, parentBranch, methodMatching);
	}
}
