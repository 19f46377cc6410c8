package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;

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

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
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
 * Synchronizer for the {@link CodeChangeIndex}.
 */
public class CodeChangeIndexSynchronizer extends CodeChangeIndexSynchronizerBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MatchRegionCloneIndex matchRegionCloneIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	/**
	 * All new regions indexed by their uniform path. For the paths in {@link #pathsOfMatchedNewRegions}, the
	 * corresponding {@link ChangeRegions} are overridden at the end with the values from this map.
	 */
	private final SetMap<String, MatchRegion> allNewRegionsByPath = new SetMap<>();

	/**
	 * The added or changed paths and the paths of new regions that have been matched to an old region. For these
	 * paths, new {@link ChangeRegions} values are created.
	 * <p>
	 * Only set in the {@link #matchNewRegionsToAllParents(PairList)} method.
	 */
	private Set<String> pathsOfMatchedNewRegions = new HashSet<>();

	/**
	 * The already collected {@link MethodInfo}s for the current scheduling commit.
	 * <p>
	 * Only set in the {@link #execute(UnmodifiableCollection)} method.
	 */
	private HashMap<String, MethodInfoContainer> methodsInfosAlreadyCollected = new HashMap<>();

	@Override
	protected void execute(UnmodifiableCollection<IndexContainer> indexContainers) throws StorageException {
		// Must run before anything reads the temporary indexes: if the scheduling commit changed
		// since they were filled, stale unmatched regions and method containers of the previous
		// commit would otherwise be mixed into this run.
		clearTemporaryIndexesIfNeeded();

		// Loaded after the possible clear, so a changed scheduling commit starts from an empty
		// map; on a re-run for the same commit, containers from earlier runs are merged with the
		// ones found now.
		methodsInfosAlreadyCollected = temporaryDataIndex.getAlreadyCollectedMethodContainers(getSchedulingCommit());

		// Matching per parent has to finish for all parents before the cross-parent merge, because
		// a new region is only complete once it carries one predecessor entry per parent.
		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = matchOldCodeRegionsToNewOnes(
				indexContainers);

		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = matchNewRegionsToAllParents(
				parentsWithMethodMatchings);

		// Persisting comes last since it relies on allNewRegionsByPath and
		// pathsOfMatchedNewRegions, which are only filled by matchNewRegionsToAllParents.
		persistResults(parentsWithMethodMatchings, methodsWithAllMatches);
	}

	/**
	 * Performs the depending steps for which we need all parent trees and their matching regions. This essentially
	 * merges the already per-parent matched regions to form a complete picture. Also extracts and wraps new and old
	 * matched regions which will later be looked at by this synchronizers to see which regions have already been
	 * processed and which not.
	 * <p>
	 * As we can re-run this synchronizer if not all of the parents were available when it was run previously, we can
	 * not use the unmatched regions of all parents but have to take the ones from this synchronizer's result which have
	 * the correct timestamp (i.e. semantically equivalent) and which have not been matched in previous runs of this
	 * synchronizer.
	 * <p>
	 * This step also fills the {@link #allNewRegionsByPath} variable branch-aware.
	 */
	private ListMap<MatchRegion, MatchedRegionWrapper> matchNewRegionsToAllParents(
			PairList<IndexContainer, MethodRegionMatching> indexesWithMethodMatchings) throws StorageException {
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = new ListMap<>();

		// Starts from all added or changed paths so that these always get a fresh ChangeRegions
		// value, even if none of their regions were matched; paths of matched new regions from
		// origin files are added below.
		pathsOfMatchedNewRegions = new HashSet<>(getContentDelta().getAddedOrChangedKeysAsStrings());
		ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex = new ListMap<>();

		for (Pair<IndexContainer, MethodRegionMatching> indexContainerWithMatching : indexesWithMethodMatchings) {
			List<MatchRegion> parentAwareNewRegions = indexContainerWithMatching.getSecond().newRegions;
			for (MatchRegion newRegion : parentAwareNewRegions) {
				IndexContainer indexesOfParent = indexContainerWithMatching.getFirst();
				MatchRegion matchedOldRegion = newRegion.getMatch();
				addNewRegionBranchAware(newRegion);

				// Equivalence means the matched old region keeps the same last change timestamp,
				// e.g. both 1000; an unmatched region (null) is never equivalent.
				boolean semanticallyEquivalent =
						matchedOldRegion != null && newRegion.getLastChangeTimestamp() == matchedOldRegion
								.getLastChangeTimestamp();

				// A wrapper is added even for unmatched regions, acting as a dummy predecessor so
				// that every new region gets exactly one entry per parent;
				// removeMethodsAlreadyMatchedInPreviousRun and the assertion in persistResults
				// rely on this count.
				MatchedRegionWrapper match = new MatchedRegionWrapper(matchedOldRegion, semanticallyEquivalent);
				methodsWithAllMatches.add(newRegion, match);

				if (matchedOldRegion != null) {
					pathsOfMatchedNewRegions.add(newRegion.getUniformPath());
					// Only matched wrappers are grouped by parent, because
					// setMethodInfosOnOldRegions dereferences the old region and would fail on the
					// null of an unmatched one.
					matchedRegionsByIndex.add(indexesOfParent, match);
				}
			}
		}

		// Must run after the loop has visited every parent; with two parents, a region that shows
		// up for only one of them (count 1) is dropped here.
		removeMethodsAlreadyMatchedInPreviousRun(methodsWithAllMatches);
		setMethodInfosOnOldRegions(matchedRegionsByIndex);
		return methodsWithAllMatches;
	}

	/**
	 * Adds a new region to the {@link #allNewRegionsByPath} map. An equal region that is already contained is only
	 * replaced if its last change timestamp is older than the one of the given region.
	 * <p>
	 * This is required to cope with re-runs of this synchronizer if a parent was previously missing but available when
	 * the synchronizer is run again.
	 */
	private void addNewRegionBranchAware(MatchRegion newRegion) {
		String uniformPath = newRegion.getUniformPath();
		java.util.Set<MatchRegion> regionsInFile = allNewRegionsByPath.getCollectionOrEmpty(uniformPath);

		// An equal region with an older timestamp is removed first so the add below stores the
		// newer one; an equal region with the same or a newer timestamp stays, and since the
		// collection is a set the add then leaves it in place.
		if (regionsInFile.contains(newRegion)) {
			regionsInFile.removeIf(
					region -> region.equals(newRegion) && region.getLastChangeTimestamp() < newRegion
							.getLastChangeTimestamp());
		}
		allNewRegionsByPath.add(uniformPath, newRegion);
	}

	/**
	 * Removes all regions (and the wrapper from below) from the map where the predecessor count is not equal to the
	 * parent count, which indicates that a region has already been matched in a previous run and hence is not a new
	 * region on this branch.
	 */
	private void removeMethodsAlreadyMatchedInPreviousRun(
			ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches) {
		// Regions are collected into a separate set before removal so the key set of the map is
		// not modified while it is being filtered.
		java.util.Set<MatchRegion> regionsAlreadyMatchedInPreviousRun = CollectionUtils.filterToSet(
				methodsWithAllMatches.getKeys(),
				region -> methodsWithAllMatches.getCollection(region).size() != getParentCommitCount());
		for (MatchRegion region : regionsAlreadyMatchedInPreviousRun) {
			methodsWithAllMatches.removeCollection(region);
		}
	}

	/**
	 * Makes sure at least the current {@link MethodInfo} instances on old regions are set, such that we can later
	 * determine relevance correctly.
	 */
	private static void setMethodInfosOnOldRegions(ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex)
			throws StorageException {
		for (IndexContainer index : matchedRegionsByIndex.getKeys()) {
			PairList<String, OffsetBasedRegion> oldRegionsByUniformPath = new PairList<>();
			List<MatchedRegionWrapper> matchedRegions = matchedRegionsByIndex.getCollection(index);
			for (MatchedRegionWrapper entry : matchedRegions) {
				// The pair list keeps the order of matchedRegions, which the loop below relies on
				// when it assigns results by position.
				oldRegionsByUniformPath.add(entry.getOldRegion().getUniformPath(), entry.getOldRegion());
			}
			List<MethodInfo> oldMethodInfos = index.getMethodInfoIndex()
					.getMethodInfosForExactPaths(oldRegionsByUniformPath);
			// Assumes getMethodInfosForExactPaths returns one entry per requested pair in the same
			// order; the i-th method info belongs to the i-th wrapper.
			for (int i = 0; i < matchedRegions.size(); i++) {
				matchedRegions.get(i).setMethodInfo(oldMethodInfos.get(i));
			}
		}
	}

	/**
	 * In case the scheduling commit was changed since the creation of the temporary index, or if the creation timestamp
	 * of the temporary index is not set, we have to clear the index and start from scratch.
	 */
	private void clearTemporaryIndexesIfNeeded() throws StorageException {
		Long creationTimestamp = temporaryDataIndex.getCurrentTimestamp(getSchedulingCommit());
		// A null timestamp means the temporary index was never initialized for this branch; a
		// differing timestamp means it belongs to another scheduling commit. Either way both
		// temporary indexes are cleared for the whole branch.
		if (creationTimestamp == null || !creationTimestamp.equals(getSchedulingCommit().getTimestamp())) {
			temporaryDataIndex.clear(getSchedulingCommit().getBranchName());
			matchRegionCloneIndex.clear(getSchedulingCommit().getBranchName());
		}
		// The current commit is set on every run, not only after a clear, so later reads and
		// writes target the scheduling commit.
		temporaryDataIndex.setCurrentCommit(getSchedulingCommit());
		matchRegionCloneIndex.setCurrentCommit(getSchedulingCommit());
	}

	/**
	 * Performs the matching for the changed regions to the regions on the parent trees. A pair is returned instead of
	 * just a {@link ListMap} because we also need {@link IndexContainer}'s for the later steps of this synchronizer.
	 */
	private PairList<IndexContainer, MethodRegionMatching> matchOldCodeRegionsToNewOnes(
			UnmodifiableCollection<IndexContainer> indexesOfParentCommits) throws StorageException {
		List<String> changedFiles = getContentDelta().getAddedOrChangedKeysAsStrings();

		// Content and history are read once for all parents; both lists follow the order of
		// changedFiles, which insertNewAndOldRegionsFromContentDelta relies on when pairing them
		// by index.
		List<TokenElementInfo> changedElementContents = getChangedElementContents(changedFiles);
		List<ElementHistoryEntry> changedHistoryEntries = getChangedHistoryContents(changedFiles);

		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = new PairList<>();

		for (IndexContainer indexContainer : indexesOfParentCommits) {
			// Unmatched regions persisted by an earlier run for this branch/parent pair are the
			// starting point, so a re-run continues matching instead of redoing it.
			MethodRegionMatching methodMatching = temporaryDataIndex
					.getUnmatchedRegions(getSchedulingCommit().getBranchName(),
							indexContainer.getCommit().getBranchName());
			updateMethodMatching(changedFiles, changedElementContents, changedHistoryEntries, methodMatching,
					indexContainer.getContentIndex(), indexContainer.getCodeChangeIndex());
			// Refactoring detection runs after matching because it works on the matches that
			// matching produced.
			matchRegions(methodMatching, indexContainer);
			detectRefactorings(indexContainer, methodMatching);
			parentsWithMethodMatchings.add(indexContainer, methodMatching);
		}
		return parentsWithMethodMatchings;
	}

	private List<ElementHistoryEntry> getChangedHistoryContents(List<String> changedFiles) throws StorageException {
		// Short-circuit avoids an index lookup with an empty key list.
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}
		return historyIndex.getValues(changedFiles, true);
	}

	private List<TokenElementInfo> getChangedElementContents(List<String> changedFiles) throws StorageException {
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}
		return getContentInfoIndex().getValues(changedFiles, true);
	}

	/**
	 * Inserts the regions of the elements at the given paths as old regions into the method matching.
	 */
	private void insertRegions(MethodRegionMatching methodMatching, TokenElementIndex contentIndex,
							   CodeChangeIndex codeChangeIndex, List<String> paths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(paths);
		List<ChangeRegions> changeRegions = codeChangeIndex.getValues(paths);
		// contentIndex and codeChangeIndex results line up by position with paths; a path without
		// content on the parent yields null and is skipped.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) != null) {
				insertRegions(elements.get(i), methodMatching.oldRegions, changeRegions.get(i), null);
			}
		}
	}

	private void updateMethodMatching(List<String> changedFiles, List<TokenElementInfo> changedElementContents,
									  List<ElementHistoryEntry> changedHistoryEntries, MethodRegionMatching methodMatching,
									  TokenElementIndex oldContentIndex, CodeChangeIndex oldCodeChangeIndex)
			throws StorageException {
		insertNewAndOldRegionsFromContentDelta(changedFiles, changedElementContents, changedHistoryEntries,
				methodMatching, oldCodeChangeIndex, oldContentIndex);

		List<String> deletedPaths = getContentDelta().getDeletedKeysAsStrings();
		if (deletedPaths.isEmpty()) {
			return;
		}
		insertRegions(methodMatching, oldContentIndex, oldCodeChangeIndex, deletedPaths);
	}

	/**
	 * Inserts the regions of the changed elements as new regions and the regions of the changed paths and their
	 * origin paths on the parent as old regions.
	 */
	private void insertNewAndOldRegionsFromContentDelta(List<String> changedPaths,
														List<TokenElementInfo> changedElementContents,
														List<ElementHistoryEntry> changedHistoryEntries,
														MethodRegionMatching methodRegionMatching,
														CodeChangeIndex codeChangeIndex,
														TokenElementIndex contentIndex) throws StorageException {
		if (changedPaths.isEmpty()) {
			return;
		}

		for (int i = 0; i < changedElementContents.size(); i++) {
			TokenElementInfo changedElement = changedElementContents.get(i);
			// New regions get no ChangeRegions (null), so they keep the scheduling commit
			// timestamp; the origin path is taken from the history entry at the same index.
			insertRegions(changedElement, methodRegionMatching.newRegions, null,
					changedHistoryEntries.get(i).getOriginPath());
		}

		Stream<String> originPaths = changedHistoryEntries.stream().map(ElementHistoryEntry::getOriginPath)
				.filter(Objects::nonNull);
		// Old regions come from both the changed paths and their origin paths, so a moved or
		// copied file can match its former location; distinct prevents inserting a path's regions
		// twice when it is its own origin.
		List<String> allOldPaths = Stream.concat(originPaths, changedPaths.stream()).distinct()
				.collect(Collectors.toList());
		insertRegions(methodRegionMatching, contentIndex, codeChangeIndex, allOldPaths);
	}

	/**
	 * Creates the match regions for the given element and adds them to the target list. For languages without shallow
	 * parser, the whole element is a single region; otherwise, each non-filtered method definition is a region.
	 */
	private void insertRegions(TokenElementInfo element, List<MatchRegion> targetList, ChangeRegions changeRegions,
							   String originPath) {
		if (element.isFilteredCompletely()) {
			return;
		}

		// Without a shallow parser the whole element is one region stamped with the scheduling
		// commit timestamp.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			targetList.add(fixTimestamp(new MatchRegion(getSchedulingCommit().getTimestamp(), element, originPath),
					changeRegions));
			return;
		}

		// Counter shared by all methods of the element, passed to every region created from this
		// file.
		CounterSet<String> idCounters = new CounterSet<>();
		List<ShallowEntity> entities = CodeChangeUtils.getRawOrShallowEntities(element);
		if (entities.isEmpty()) {
			return;
		}

		Map<String, List<IToken>> aliases = extractAliases(entities);
		ShallowEntityTraversalUtils.traverseWithKey(entities, (pathToEntity, entity) -> {
			// Method entities whose subtype mentions declaration are skipped, so only definitions
			// become regions.
			if (isMethodAndNotFiltered(entity, element) && !entity.getSubtype().contains("declaration")) {
				MethodMatchRegion matchRegion = new MethodMatchRegion(getSchedulingCommit().getTimestamp(), element,
						entity, pathToEntity, originPath, idCounters, aliases);
				targetList.add(fixTimestamp(matchRegion, changeRegions));
				// do not descend into the children of a method
				return false;
			}
			return true;
		});
	}

	/**
	 * Returns the alias mapping for C++ code, or an empty map for all other languages.
	 */
	private static Map<String, List<IToken>> extractAliases(List<ShallowEntity> entities) {
		// The language is taken from the first token of the first entity; callers guarantee
		// entities is not empty.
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

	/**
	 * Sets the last change timestamp of the region from the existing change regions, if given.
	 */
	private static MatchRegion fixTimestamp(MatchRegion matchRegion, ChangeRegions changeRegions) {
		if (changeRegions != null) {
			// Assumes the existing ChangeRegions contains a region for every match region built
			// from the same element; a missing one would fail on the next line.
			ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
			matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
		}
		return matchRegion;
	}

	private void matchRegions(MethodRegionMatching methodMatching, IndexContainer indexContainer)
			throws StorageException {
		new RegionMatcher(methodMatching)
				.performMatching(temporaryDataIndex, matchRegionCloneIndex, getSchedulingCommit().getBranchName(),
						indexContainer.getCommit().getBranchName());
	}

	private void detectRefactorings(IndexContainer indexContainer, MethodRegionMatching methodMatching)
			throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		RefactoringDetector refactoringDetector = temporaryDataIndex
				.getRefactoringDetector(getSchedulingCommit(), parentBranch);
		// Changed regions must be loaded by the detector before their content and entities are
		// ensured, and refactoring detection afterwards needs both, so these three steps keep this
		// order.
		refactoringDetector.detectRenamingsAndLoadChangedRegions(methodMatching.newRegions);
		ensureRegionsHaveContentAndEntities(indexContainer, methodMatching);
		refactoringDetector.detectRefactoringsAndAdjustLastChangeTimestamps(methodMatching.newRegions);
		// The detector is written back so its state carries over to later runs for the same
		// scheduling commit and parent branch.
		temporaryDataIndex.setRefactoringDetector(getSchedulingCommit(), parentBranch, refactoringDetector);
	}

	/**
	 * Loads the content and shallow entities of matched new and old regions that are missing them.
	 */
	private void ensureRegionsHaveContentAndEntities(IndexContainer indexContainer,
													 MethodRegionMatching methodRegionMatching) throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		List<MatchRegion> matchedNewRegions = CollectionUtils
				.filter(methodRegionMatching.newRegions, MatchRegion::isMatched);
		List<MatchRegion> matchedOldRegions = CollectionUtils
				.filter(methodRegionMatching.oldRegions, MatchRegion::isMatched);

		RegionMatcher.ensureRegionsHaveContent(temporaryDataIndex, getSchedulingCommit().getBranchName(), parentBranch,
				matchedNewRegions, true);
		RegionMatcher.ensureRegionsHaveContent(temporaryDataIndex, getSchedulingCommit().getBranchName(), parentBranch,
				matchedOldRegions, false);

		// For new regions the own content comes from the current index and the matches from the
		// parent; for old regions the two indexes swap roles.
		ensureMethodsHaveShallowEntities(matchedNewRegions, getContentInfoIndex(), indexContainer.getContentIndex());
		ensureMethodsHaveShallowEntities(matchedOldRegions, indexContainer.getContentIndex(), getContentInfoIndex());
	}

	/**
	 * Merges the method infos of the new regions into {@link #methodsInfosAlreadyCollected}, persists the unmatched
	 * regions and the method info containers, and stores the new {@link ChangeRegions} values.
	 */
	private void persistResults(PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings,
								ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches)
			throws StorageException {

		for (MatchRegion newRegion : methodsWithAllMatches.getKeys()) {
			List<MatchedRegionWrapper> matchedRegions = methodsWithAllMatches.getCollection(newRegion);
			// Every remaining new region must carry exactly one wrapper per parent, dummy ones
			// included.
			assertNumberOfMethodPredecessors(newRegion, matchedRegions);

			MethodInfoContainer newContainerForSingleMethod = createMethodInfo(newRegion, matchedRegions);
			if (newContainerForSingleMethod == null) {
				continue;
			}

			// Containers for the same path are combined, so several methods in one file end up in
			// one container.
			methodsInfosAlreadyCollected
					.merge(newRegion.getUniformPath(), newContainerForSingleMethod, MethodInfoContainer::merge);
		}

		persistMethodContainers(indexesWithRegionMatchings);

		PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues();
		if (!newChangeValues.isEmpty()) {
			getCodeChangeIndex().setValues(newChangeValues);
		}

		// Deleted paths are removed after the new values are written.
		removeDeletedKeys();
	}

	private void assertNumberOfMethodPredecessors(MatchRegion newRegion, List<MatchedRegionWrapper> matchedRegions) {
		CCSMAssert.isTrue(matchedRegions.size() == getParentCommitCount(),
				"Expected equal number of parent branches and (dummy) predecessors for region " + newRegion);
	}

	private void persistMethodContainers(PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings)
			throws StorageException {
		for (int i = 0; i < indexesWithRegionMatchings.size(); i++) {
			IndexContainer indexContainer = indexesWithRegionMatchings.getFirst(i);
			MethodRegionMatching methodMatching = indexesWithRegionMatchings.getSecond(i);
			persistUnmatchedRegions(methodMatching, indexContainer.getCommit().getBranchName());
		}

		PairList<String, MethodInfoContainer> allMethodInfoContainers = new PairList<>();
		for (java.util.Map.Entry<String, MethodInfoContainer> pathAndContainer : methodsInfosAlreadyCollected
				.entrySet()) {
			allMethodInfoContainers.add(pathAndContainer.getKey(), pathAndContainer.getValue());
		}

		// The merged map is saved to the temporary index so a re-run for the same commit starts
		// from it.
		temporaryDataIndex.setAlreadyCollectedMethodContainers(getSchedulingCommit(), methodsInfosAlreadyCollected);
		getMethodInfoIndex().setMethodContainers(allMethodInfoContainers);

		// Removal uses the merged key set, so paths collected in earlier runs of this commit are
		// kept.
		removeDeletedMethodInfosExcept(methodsInfosAlreadyCollected.keySet());
	}

	private void removeDeletedKeys() throws StorageException {
		KeyDelta contentDelta = getContentDelta();
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			getCodeChangeIndex().removeValues(contentDelta.getDeletedKeysAsStrings());
		}
	}

	private MethodInfoContainer createMethodInfo(MatchRegion newRegion, List<MatchedRegionWrapper> matchedRegions) {
		// Returns null for languages without methods and for method regions without children;
		// callers skip these.
		if (!ELanguage.languageHasMethods(newRegion.getLanguage()) || isEmptyMethodRegion(newRegion)) {
			return null;
		}

		MethodInfo newMethodInfo = new MethodInfoForRegionCreator(getSchedulingCommit())
				.createMethodInfoForParents(newRegion, matchedRegions);
		return new MethodInfoContainer(newRegion, newMethodInfo);
	}

	private void removeDeletedMethodInfosExcept(Collection<String> keysToKeep) throws StorageException {
		// We need to find all the paths which are deleted to correctly remove them from the method info index.
		// The paths we need to delete in the MethodInfoIndex are: deleted paths ∪ (added or changed paths \ paths to keep)
		KeyDelta contentDelta = getContentDelta();
		java.util.Set<String> keysToDelete = CollectionUtils
				.differenceSet(contentDelta.getAddedOrChangedKeysAsStrings(), keysToKeep);

		keysToDelete.addAll(contentDelta.getDeletedKeysAsStrings());

		getMethodInfoIndex().removeValues(new ArrayList<>(keysToDelete));
	}

	private static boolean isEmptyMethodRegion(MatchRegion region) {
		return region instanceof MethodMatchRegion && !((MethodMatchRegion) region).hasChildren();
	}

	/**
	 * We need to determine new {@link ChangeRegions} for all changed or added files. If an old {@link ChangeRegions}
	 * value exists and it has at least the given timestamp, we only update it with our newly determined regions. The
	 * timestamp check is needed to cope with situations where this synchronizer is restarted.
	 */
	private PairList<String, ChangeRegions> determineNewChangeValues() throws StorageException {
		PairList<String, ChangeRegions> newChangeValues = new PairList<>();

		List<String> pathsList = new ArrayList<>(pathsOfMatchedNewRegions);
		// Existing values line up by position with pathsList.
		List<ChangeRegions> existingChangeRegionsList = getCodeChangeIndex().getValues(pathsList);

		for (int i = 0; i < pathsList.size(); i++) {
			// A path may have no new regions, for example when all of its methods were filtered;
			// getCollection then gives null, handled below.
			java.util.Set<MatchRegion> newRegions = allNewRegionsByPath.getCollection(pathsList.get(i));
			ChangeRegions changeRegions = createOrUpdateChangeRegions(existingChangeRegionsList.get(i), newRegions);
			newChangeValues.add(pathsList.get(i), changeRegions);
		}
		return newChangeValues;
	}

	private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions,
													  java.util.Set<MatchRegion> newRegions) {
		if (newRegions == null) {
			newRegions = new HashSet<>();
		}
		// An existing value created at or after the scheduling commit timestamp comes from an
		// earlier run of this commit and is only updated region by region; an older one is
		// replaced completely.
		if (oldChangeRegions != null && oldChangeRegions.getCreationTimestamp() >= getSchedulingCommit().getTimestamp()) {
			for (MatchRegion region : newRegions) {
				oldChangeRegions.replaceRegion(
						new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
			}
			return oldChangeRegions;

		}
		ChangeRegions result = new ChangeRegions(getSchedulingCommit().getTimestamp());
		for (MatchRegion region : newRegions) {
			result.getRegions().add(
					new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
		}
		// Sorting is only needed for freshly built values; the in-place update path keeps the
		// existing region order.
		result.sortRegions();
		return result;
	}

	private static void ensureMethodsHaveShallowEntities(List<MatchRegion> matchedRegions,
														 TokenElementIndex contentIndex,
														 TokenElementIndex matchContentIndex)
			throws StorageException {
		List<MethodMatchRegion> incompleteMethods = new ArrayList<>();
		List<MethodMatchRegion> incompleteMatchedMethods = new ArrayList<>();

		for (MatchRegion region : matchedRegions) {
			if (region instanceof MethodMatchRegion) {
				MethodMatchRegion method = (MethodMatchRegion) region;
				addMethodIfIncomplete(method, incompleteMethods);

				// The cast relies on a method region always being matched to a method region, and
				// the filter before this call ensures the match is set.
				MethodMatchRegion matchedMethod = (MethodMatchRegion) method.getMatch();
				addMethodIfIncomplete(matchedMethod, incompleteMatchedMethods);
			}
		}

		loadShallowEntities(contentIndex, incompleteMethods);
		loadShallowEntities(matchContentIndex, incompleteMatchedMethods);
	}

	private static void addMethodIfIncomplete(MethodMatchRegion method,
											  List<MethodMatchRegion> incompleteMethods) {
		// Only regions that know their entity path but lost the entity itself can be restored;
		// regions without a path are left alone.
		if (method.getContent().getPathToEntity() != null && method.getContent().getEntity() == null) {
			incompleteMethods.add(method);
		}
	}

	private static void loadShallowEntities(TokenElementIndex contentIndex,
											List<MethodMatchRegion> incompleteMethods) throws StorageException {
		if (incompleteMethods.isEmpty()) {
			return;
		}

		// Each file is loaded and parsed once, however many incomplete methods it contains.
		List<String> distinctUniformPaths = incompleteMethods.stream().map(MatchRegion::getUniformPath).distinct()
				.collect(Collectors.toList());
		List<TokenElementInfo> contents = contentIndex.getValues(distinctUniformPaths);
		HashMap<String, List<ShallowEntity>> shallowEntitiesForUniformPath = new HashMap<>();
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			shallowEntitiesForUniformPath
					.put(distinctUniformPaths.get(i), CodeChangeUtils.getRawOrShallowEntities(contents.get(i)));
		}

		for (MethodMatchRegion method : incompleteMethods) {
			MethodMatchRegionContent content = method.getContent();
			ShallowEntity entity =
					ShallowEntityTraversalUtils.getEntityFromListWithKey(
							shallowEntitiesForUniformPath.get(method.getUniformPath()),
							content.getPathToEntity());
			// A missing entity means the stored entity path no longer fits the loaded file
			// content.
			CCSMAssert.isNotNull(entity,
					"Could not find entity " + Arrays.toString(content.getPathToEntity()) + " in file " + method
							.getUniformPath());
			content.setEntity(entity);
		}
	}

	/**
	 * Persists the content of the new and old regions that should be persisted and the remaining unmatched regions to
	 * the temporary index. We need the remaining old regions to re-establish the matchings in later runs.
	 *
	 * @param parentBranch the name of the parent branch and the second part of the index key.
	 */
	private void persistUnmatchedRegions(MethodRegionMatching methodMatching, String parentBranch)
			throws StorageException {
		String branchName = getSchedulingCommit().getBranchName();

		List<MatchRegion> newRegionsToPersist = CollectionUtils
				.filter(methodMatching.newRegions, MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(branchName, parentBranch, newRegionsToPersist, true);

		List<MatchRegion> oldRegionsToPersist = CollectionUtils
				.filter(methodMatching.oldRegions, MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(branchName, parentBranch, oldRegionsToPersist, false);

		// Matched regions are removed only after their content was persisted, so only
		// still-unmatched regions are kept for later runs.
		methodMatching.removeMatchedRegions();
		temporaryDataIndex.setUnmatchedRegions(branchName, parentBranch, methodMatching);
	}

}
