/*
 * Works out which spec item references in code were added, removed or kept in changed code between
 * a merge request's merge base and its source branch head, for a list of affected uniform paths.
 * The constructor loads everything it needs from both commits into fields: issue references, token
 * element infos, spec item code references and spec item type infos. calculateDelta then walks
 * each path and splits references by spec item id into those seen at both commits and those seen
 * at only one. Shared ids are matched first by entity signature and then by method history
 * traversal. Spec items impacted through architecture components come from a separate mapper and
 * are bundled into the same result.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType;
import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.EntitySignatureComparingStrategy;
import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.MethodHistoryTraversalStrategy;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.util.ArrayList;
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
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

public class MergeRequestImpactedSpecItemsCalculator {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Source of every index, storage and commit accessor used here.
	 */
	private final MergeRequestImpactedSpecItemsCalculatorIndexes indexHelper;
	/**
	 * Issue references per uniform path, kept only for paths that start with one of the affected
	 * entries.
	 */
	private Map<String, ArrayList<IssueReference>> issueReferencesAtMergeBase;
	private Map<String, ArrayList<IssueReference>> issueReferencesAtSourceHead;
	/**
	 * Code references keyed by uniform path and then spec item id, built only for ids and paths
	 * found in the issue references of the same commit.
	 */
	private TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> reqCodeRefsByUniformPathAndItemIdAtSourceHead;
	private TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> reqCodeRefsByUniformPathAndItemIdAtMergeBase;
	/**
	 * Type info for spec item ids seen at either commit; ids the spec item index returns null for
	 * have no entry, so lookups for them yield null.
	 */
	private Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById = new HashMap<>();
	/**
	 * One token element info per affected path, handed to the entity signature strategy.
	 */
	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead = new HashMap<>();
	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase = new HashMap<>();
	/**
	 * Used as prefixes when filtering the issue reference indexes and as exact keys when iterating
	 * paths.
	 */
	private final List<String> affectedUniformPathsSubPath;


	public MergeRequestImpactedSpecItemsCalculator(MergeRequestImpactedSpecItemsCalculatorIndexes indexHelper,
												   List<String> affectedUniformPaths) throws StorageException {
		this.indexHelper = indexHelper;
		this.affectedUniformPathsSubPath = affectedUniformPaths;

		// All maps must be filled here, since calculateDelta reads them and never loads anything
		// itself.
		init();
	}

	private void init() throws StorageException {
		// reqRefsIndexAtMergeBase shall only contain uniform paths affected by the merge request
		// hence the filtering by startsWith
		this.issueReferencesAtMergeBase =
				indexHelper.getIssueReferenceIndexAtMergeBase().getEntriesStartingWith(affectedUniformPathsSubPath)
						.toMap();
		// reqRefsReferencesAtSourceHead shall only contain uniform paths affected by the merge request
		// hence the filtering by startsWith
		this.issueReferencesAtSourceHead =
				indexHelper.getIssueReferenceIndexAtSourceHead().getEntriesStartingWith(affectedUniformPathsSubPath)
						.toMap();

		LOGGER.trace("Affected uniform paths: {}", affectedUniformPathsSubPath);
		LOGGER.trace("Spec item references at merge base: {}", issueReferencesAtMergeBase);
		LOGGER.trace("Spec item references at source head: {}", issueReferencesAtSourceHead);


		// keep all token element info belonging to the affected file paths only
		List<TokenElementInfo> tokenElementsAtSourceHead =
				indexHelper.getTokenElementIndexAtSourceHead().getValues(this.affectedUniformPathsSubPath);
		List<TokenElementInfo> tokenElementsAtMergeBase =
				indexHelper.getTokenElementIndexAtMergeBase().getValues(this.affectedUniformPathsSubPath);

		// Pairs the i-th path with the i-th value of each getValues result, so both lists must
		// follow the path order and be at least as long; a shorter list throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < affectedUniformPathsSubPath.size(); i++) {
			this.tokenElementsByUniformPathAtSourceHead.put(affectedUniformPathsSubPath.get(i),
					tokenElementsAtSourceHead.get(i));
			this.tokenElementsByUniformPathAtMergeBase.put(affectedUniformPathsSubPath.get(i),
					tokenElementsAtMergeBase.get(i));
		}

		// Ids from merge-base issue references decide which merge-base code references are loaded,
		// restricted to the paths that have such references.
		List<MelnevoIssueId> specItemIdsAtMergeBase =
				MergeRequestImpactedSpecItemsCalculatorUtils.getDistinctSpecItemIds(issueReferencesAtMergeBase);
		this.reqCodeRefsByUniformPathAndItemIdAtMergeBase =
				MergeRequestImpactedSpecItemsCalculatorUtils.buildSpecItemCodeReferencesByUniformPathAndSpecItemId(
						indexHelper.getSpecItemCodeReferenceIndexAtMergeBase(), specItemIdsAtMergeBase,
						issueReferencesAtMergeBase.keySet());

		LOGGER.trace("Spec items at merge base: {}", specItemIdsAtMergeBase);
		LOGGER.trace("Spec item references at merge base: {}", reqCodeRefsByUniformPathAndItemIdAtMergeBase);

		List<MelnevoIssueId> specItemIdsAtSourceHead =
				MergeRequestImpactedSpecItemsCalculatorUtils.getDistinctSpecItemIds(issueReferencesAtSourceHead);
		this.reqCodeRefsByUniformPathAndItemIdAtSourceHead =
				MergeRequestImpactedSpecItemsCalculatorUtils.buildSpecItemCodeReferencesByUniformPathAndSpecItemId(
						indexHelper.getSpecItemCodeReferenceIndexAtSourceHead(), specItemIdsAtSourceHead,
						issueReferencesAtSourceHead.keySet());

		LOGGER.trace("Spec items at source head: {}", specItemIdsAtSourceHead);
		LOGGER.trace("Spec item references at source head: {}", reqCodeRefsByUniformPathAndItemIdAtSourceHead);

		// The union of both commits' ids is deduplicated before the lookup; Collectors.toMap would
		// throw IllegalStateException if two returned items shared an id.
		this.specItemTypeInfoById = indexHelper.getSpecItemIndex().getIssues(
						Stream.of(specItemIdsAtSourceHead, specItemIdsAtMergeBase).flatMap(Collection::stream)
								.distinct().collect(Collectors.toList())).stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(MelnevoIssue::getId, SpecItem::getTypeInfo));
		LOGGER.trace("Spec item type info: {}", this.specItemTypeInfoById);

	}

	/**
	 * Lists are filled across all paths and concatenated as added, then removed, then references
	 * in changed code.
	 */
	public ImpactedSpecItemsDelta calculateDelta() throws StorageException {
		List<SpecItemReferenceDiff> addedReferences = new ArrayList<>();
		List<SpecItemReferenceDiff> removedReferences = new ArrayList<>();
		List<SpecItemReferenceDiff> referencesInChangedCode = new ArrayList<>();

		calculateReferencesDelta(addedReferences, removedReferences, referencesInChangedCode);

		List<ArchitectureComponentSpecItemDelta> architectureImpactedItems = calculateSpecItemsImpactedThroughArchitectureMapping();

		List<SpecItemReferenceDiff> referenceDiffs = Stream.of(addedReferences, removedReferences, referencesInChangedCode)
				.flatMap(Collection::stream).collect(Collectors.toList());
		return new ImpactedSpecItemsDelta(referenceDiffs, architectureImpactedItems);
	}

	private List<ArchitectureComponentSpecItemDelta> calculateSpecItemsImpactedThroughArchitectureMapping()
			throws StorageException {
		// The mapper works from source-head history, the storage systems and merge base info, not
		// from the maps built in init.
		ArchitectureComponentSpecItemMapper mapper = new ArchitectureComponentSpecItemMapper(
				this.indexHelper.getHistoryAccessOptionAtSourceHead(), this.indexHelper.getProjectStorageSystem(),
				this.indexHelper.getGlobalStorageSystem(), this.indexHelper.getMergeBaseInfo());
		return mapper.computeArchitectureComponentSpecItemDelta();
	}


	/**
	 * Fills added, removed and references in changed code for the specItem-code-mapping by comparing issue references
	 */
	private void calculateReferencesDelta(List<SpecItemReferenceDiff> addedReferences,
										  List<SpecItemReferenceDiff> removedReferences,
										  List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {
		// Example: merge base has ids A and B, source head has A and C; A goes through strategy
		// matching, C's references become ADDED and B's become REMOVED.
		for (String uniformPath : affectedUniformPathsSubPath) {
			Set<IssueReference> issueReferencesForPathAtMergeBase =
					new HashSet<>(issueReferencesAtMergeBase.getOrDefault(uniformPath, new ArrayList<>()));
			Set<IssueReference> issueReferencesForPathAtSourceHead =
					new HashSet<>(issueReferencesAtSourceHead.getOrDefault(uniformPath, new ArrayList<>()));

			// find all issue references that are present at merge base and source head
			Set<MelnevoIssueId> issueReferenceIdsIntersection =
					issueReferencesForPathAtSourceHead.stream().map(IssueReference::getId).collect(Collectors.toSet());
			// Leaves only ids referenced at both commits.
			issueReferenceIdsIntersection.retainAll(
					issueReferencesForPathAtMergeBase.stream().map(IssueReference::getId).collect(Collectors.toSet()));

			// checks all references for issue references that are present in both sets. found code references are removed/
			// added if necessary and also added to referencesInChangedCode
			splitAddedAndRemovedRefsFromRefsInModifiedCode(uniformPath, issueReferenceIdsIntersection, addedReferences,
					removedReferences, referencesInChangedCode);

			// due to the intersection, some references are still there (because only issueRef id intersection is
			// checked) or newly added/removed
			issueReferencesForPathAtMergeBase
					.removeIf(issueReference -> issueReferenceIdsIntersection.contains(issueReference.getId()));
			// Removal is by id, so every reference sharing an id with the other commit leaves both
			// sets, even when the IssueReference objects differ.
			issueReferencesForPathAtSourceHead
					.removeIf(issueReference -> issueReferenceIdsIntersection.contains(issueReference.getId()));

			fillAddedReferencesForUniqueSpecItemIds(uniformPath, issueReferencesForPathAtSourceHead, addedReferences);

			fillRemovedReferencesForUniqueSpecItemIds(uniformPath, issueReferencesForPathAtMergeBase,
					removedReferences);
		}
	}

	/**
	 * For a map of reqCode-Refs by uniform path and a list of specItems the intersection of spec-items code-references
	 * present at source head and at merge base is determined.
	 * The whole procedure is done in two steps:
	 * 1. Compare the entity signatures of the SpecItemCodeReference objects.
	 * 2. For the remaining references, use method history traversal between source head and merge base to find
	 * references that were changed in the MR.
	 */
	private void splitAddedAndRemovedRefsFromRefsInModifiedCode(String uniformPath,
																Set<MelnevoIssueId> issueReferenceIds,
																List<SpecItemReferenceDiff> addedReferences,
																List<SpecItemReferenceDiff> removedReferences,
																List<SpecItemReferenceDiff> referencesInChangedCode)
			throws StorageException {
		// A missing code reference entry for either commit is treated as an empty set.
		for (MelnevoIssueId issueReferenceId : issueReferenceIds) {
			Set<SpecItemCodeReference> referencesAtSourceHead =
					reqCodeRefsByUniformPathAndItemIdAtSourceHead.getValueOrDefault(uniformPath, issueReferenceId,
							Collections.emptySet());
			Set<SpecItemCodeReference> referencesAtMergeBase =
					reqCodeRefsByUniformPathAndItemIdAtMergeBase.getValueOrDefault(uniformPath, issueReferenceId,
							Collections.emptySet());

			// Fresh strategy instances are built for every shared id, each getting the same token
			// element maps, commits and type infos.
			Set<SpecItemCodeReference> referencesIntersection = determineSpecItemCodeReferenceIntersection(
					new EntitySignatureComparingStrategy(tokenElementsByUniformPathAtMergeBase,
							tokenElementsByUniformPathAtSourceHead, indexHelper.getSourceBranchHead(),
							indexHelper.getMergeBase(), specItemTypeInfoById),
					new MethodHistoryTraversalStrategy(indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
							indexHelper.getAncestorsOfSource(), indexHelper.getProjectStorageSystem(),
							specItemTypeInfoById),
					uniformPath, issueReferenceId, referencesAtSourceHead, referencesAtMergeBase,
					referencesInChangedCode);

			// remove references that are in both sets, as no change happened to them
			referencesAtSourceHead.removeIf(referencesIntersection::contains);
			// What survives in the source-head set had no counterpart and becomes ADDED; what
			// survives in the merge-base set becomes REMOVED.
			referencesAtMergeBase.removeIf(referencesIntersection::contains);

			// Null when the spec item index returned nothing for this id.
			MelnevoIssueTypeInfo typeInfo = specItemTypeInfoById.get(issueReferenceId);

			// ADDED diffs fill the first line number and entity slots from the source-head
			// reference and leave the second slots null.
			addedReferences.addAll(referencesAtSourceHead.stream().map(
							ref -> new SpecItemReferenceDiff(uniformPath, issueReferenceId, ref.getCommentLineNumber(),
									null,
									indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
									ref.getReferencedShallowEntity(), null, ref.getTestUniformPath(),
									ESpecItemCodeReferenceChangeType.ADDED, typeInfo))

					.collect(Collectors.toList()));

			// REMOVED diffs mirror that: the merge-base line number and entity go into the second
			// slots and the first ones stay null.
			removedReferences.addAll(referencesAtMergeBase.stream().map(
							ref -> new SpecItemReferenceDiff(uniformPath, issueReferenceId, null,
									ref.getCommentLineNumber(),
									indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(), null,
									ref.getReferencedShallowEntity(), ref.getTestUniformPath(),
									ESpecItemCodeReferenceChangeType.REMOVED, typeInfo))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Two-stage match that mutates both input sets: signature matches are taken out before history
	 * traversal runs, so the second strategy only sees leftovers. Both strategies may append to
	 * referencesInChangedCode. Example: if the first stage returns {r1, m1}, source {r1, r2} and
	 * base {m1, m2} shrink to {r2} and {m2}; if the second stage then returns {r2, m2}, the result
	 * is {r1, m1, r2, m2}.
	 */
	private static Set<SpecItemCodeReference> determineSpecItemCodeReferenceIntersection(
			EntitySignatureComparingStrategy entitySignatureComparingStrategy,
			MethodHistoryTraversalStrategy methodHistoryTraversalStrategy, String uniformPath,
			MelnevoIssueId specItemId, Set<SpecItemCodeReference> referencesAtSourceHead,
			Set<SpecItemCodeReference> referencesAtMergeBase,
			List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {

		Set<SpecItemCodeReference> specItemCodeReferenceIntersection = new HashSet<>(
				entitySignatureComparingStrategy.getSpecItemReferenceIntersection(uniformPath, specItemId,
						referencesAtSourceHead, referencesAtMergeBase, referencesInChangedCode));

		// Without this removal the history traversal could match an already matched reference a
		// second time.
		referencesAtSourceHead.removeAll(specItemCodeReferenceIntersection);
		referencesAtMergeBase.removeAll(specItemCodeReferenceIntersection);

		specItemCodeReferenceIntersection.addAll(
				methodHistoryTraversalStrategy.getSpecItemReferenceIntersection(uniformPath, specItemId,
						referencesAtSourceHead, referencesAtMergeBase, referencesInChangedCode));

		return specItemCodeReferenceIntersection;
	}

	/**
	 * Fills added SpecItemCodeReferences 'addedReferences' for issueReferences only present at source head
	 */
	private void fillAddedReferencesForUniqueSpecItemIds(String uniformPath,
														 Set<IssueReference> issueReferencesForPathAtSourceHead,
														 List<SpecItemReferenceDiff> addedReferences) {
		// Each reference here has an id seen only at source head, so all its code references count
		// as ADDED.
		for (IssueReference issueReference : issueReferencesForPathAtSourceHead) {
			Set<SpecItemCodeReference> specItemCodeReferences =
					reqCodeRefsByUniformPathAndItemIdAtSourceHead.getValue(uniformPath,
							issueReference.getId());
			// Unlike the removed case, a missing entry is logged as an error and the reference is
			// skipped.
			if (specItemCodeReferences == null) {
				LOGGER.error("Missing expected code references in '{}' for issue reference '{}'", uniformPath,
						issueReference);
				continue;
			}
			addedReferences.addAll(specItemCodeReferences.stream()
					.map(ref -> new SpecItemReferenceDiff(uniformPath,
							issueReference.getId(), ref.getCommentLineNumber(), null,
							indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
							ref.getReferencedShallowEntity(), null, ref.getTestUniformPath(),
							ESpecItemCodeReferenceChangeType.ADDED,
							specItemTypeInfoById.get(issueReference.getId()))).collect(Collectors.toList()));
		}
	}

	/**
	 * Fills removed SpecItemCodeReferences 'removedReferences' for issueReferences only present at merge base
	 */
	private void fillRemovedReferencesForUniqueSpecItemIds(String uniformPath,
														   Set<IssueReference> issueReferencesForPathAtMergeBase,
														   List<SpecItemReferenceDiff> removedReferences) {
		// A missing entry defaults to an empty set, so such a reference adds nothing and logs
		// nothing.
		for (IssueReference issueReference : issueReferencesForPathAtMergeBase) {
			Set<SpecItemCodeReference> specItemCodeReferences =
					reqCodeRefsByUniformPathAndItemIdAtMergeBase.getValueOrDefault(uniformPath,
							issueReference.getId(), Collections.emptySet());
			removedReferences.addAll(specItemCodeReferences.stream().map(
							ref -> new SpecItemReferenceDiff(uniformPath, issueReference.getId(), null,
									ref.getCommentLineNumber(),
									indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(), null,
									ref.getReferencedShallowEntity(), ref.getTestUniformPath(),
									ESpecItemCodeReferenceChangeType.REMOVED,
									specItemTypeInfoById.get(issueReference.getId())))
					.collect(Collectors.toList()));
		}
	}
}
