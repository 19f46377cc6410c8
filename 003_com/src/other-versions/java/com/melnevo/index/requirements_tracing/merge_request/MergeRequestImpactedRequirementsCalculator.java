package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.EntitySignatureComparingStrategy;
import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.MethodHistoryTraversalStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Helper class to calculate the differences of two sets of requirement referencing comments. The first set contains the
 * requirement referencing comments at the source head, the second one at the merge base of the main and the source branch.
 */
public class MergeRequestImpactedRequirementsCalculator {
    private final MergeRequestImpactedRequirementsCalculatorIndexes indexHelper;

    // These are the respective issue references for affected uniform paths at merge base and source head.
    private Map<String, ArrayList<IssueReference>> issueReferencesAtMergeBase;
    private Map<String, ArrayList<IssueReference>> issueReferencesAtSourceHead;

    private TwoDimHashMap<String, String, Set<RequirementCodeReference>> reqCodeRefsByUniformPathAndReqIdAtSourceHead;
    private TwoDimHashMap<String, String, Set<RequirementCodeReference>> reqCodeRefsByUniformPathAndReqIdAtMergeBase;

    private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead = new HashMap<>();
    private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase = new HashMap<>();

    // The uniform paths for which the diff of matching requirement referencing comments will be calculated.
    private final List<String> affectedUniformPaths;

    public MergeRequestImpactedRequirementsCalculator(
            MergeRequestImpactedRequirementsCalculatorIndexes indexHelper, List<String> affectedUniformPaths)
            throws StorageException {
        this.indexHelper = indexHelper;
        this.affectedUniformPaths = affectedUniformPaths;
        init();
    }

    /**
     * Collects requirement references and their respective requirement code references for the affected files at the merge base of the main and the source branch and at the source head respectively.
     * The requirement code references are transformed from the format {RequirementId -> [RequirementCodeReference, ...]} to {UniformPath -> {RequirementId -> [RequirementCodeReference, ...]}}.
     * Token elements for each affected uniform path are collected as well.
     */
    private void init() throws StorageException {
        issueReferencesAtMergeBase = indexHelper.getIssueReferenceIndexAtMergeBase()
                .getEntriesStartingWith(affectedUniformPaths).toMap();
        issueReferencesAtSourceHead = indexHelper.getIssueReferenceIndexAtSourceHead()
                .getEntriesStartingWith(affectedUniformPaths).toMap();

        List<TokenElementInfo> tokenElementsAtSourceHead = indexHelper.getTokenElementIndexAtSourceHead()
                .getValues(affectedUniformPaths);
        List<TokenElementInfo> tokenElementsAtMergeBase = indexHelper.getTokenElementIndexAtMergeBase()
                .getValues(affectedUniformPaths);
        // The index returns values in the same order as the requested paths, so position i of each
        // result belongs to affectedUniformPaths.get(i); both lists are assumed to have the same
        // size as the path list.
        for (int i = 0; i < affectedUniformPaths.size(); i++) {
            tokenElementsByUniformPathAtSourceHead.put(affectedUniformPaths.get(i), tokenElementsAtSourceHead.get(i));
            tokenElementsByUniformPathAtMergeBase.put(affectedUniformPaths.get(i), tokenElementsAtMergeBase.get(i));
        }
        // Only IDs referenced in the affected paths are looked up, and distinct() avoids fetching
        // the same ID twice when several files or comments mention it.
        reqCodeRefsByUniformPathAndReqIdAtSourceHead = MergeRequestImpactedRequirementsCalculatorUtils.buildRequirementCodeReferencesByUniformPathAndRequirementId(
                indexHelper.getRequirementCodeReferenceIndexAtSourceHead(),
                issueReferencesAtSourceHead.values().stream().flatMap(Collection::stream).map(IssueReference::getId)
                        .distinct().collect(Collectors.toList()),
                issueReferencesAtSourceHead.keySet());
        // Built separately from the source head map because the same requirement ID may have
        // different code references at the merge base.
        reqCodeRefsByUniformPathAndReqIdAtMergeBase = MergeRequestImpactedRequirementsCalculatorUtils.buildRequirementCodeReferencesByUniformPathAndRequirementId(
                indexHelper.getRequirementCodeReferenceIndexAtMergeBase(),
                issueReferencesAtMergeBase.values().stream().flatMap(Collection::stream).map(IssueReference::getId)
                        .distinct().collect(Collectors.toList()),
                issueReferencesAtMergeBase.keySet());
    }

    /**
     * Calculates the delta of the requirement references and the requirement code references in the codebase between the merge base of the main and the source branch and the source head.
     */
    public ImpactedRequirementsDelta calculateDelta() throws StorageException {
        List<RequirementReferenceDiff> addedReferences = new ArrayList<>();
        List<RequirementReferenceDiff> removedReferences = new ArrayList<>();
        List<RequirementReferenceDiff> referencesInChangedCode = new ArrayList<>();
        calculateReferencesDelta(addedReferences, removedReferences, referencesInChangedCode);
        return new ImpactedRequirementsDelta(addedReferences, removedReferences, referencesInChangedCode);
    }

    /**
     * Calculates for each affected uniform path the differences between the requirement referencing comments at the merge base and the source head.
     */
    private void calculateReferencesDelta(List<RequirementReferenceDiff> addedReferences,
            List<RequirementReferenceDiff> removedReferences,
            List<RequirementReferenceDiff> referencesInChangedCode) throws StorageException {
        // Each path is handled on its own, so a requirement moved from one file to another shows
        // up as removed in the first and added in the second.
        for (String uniformPath : affectedUniformPaths) {
            // We create copies to avoid changing the index entries.
            Set<IssueReference> issueReferencesForPathAtMergeBase = new HashSet<>(
                    issueReferencesAtMergeBase.getOrDefault(uniformPath, new ArrayList<>()));
            Set<IssueReference> issueReferencesForPathAtSourceHead = new HashSet<>(
                    issueReferencesAtSourceHead.getOrDefault(uniformPath, new ArrayList<>()));

            // First we calculate for each file the intersection of the issue reference IDs of both sets and find out the changed,
            // added and removed requirement code references.
            Set<String> issueReferenceIdsIntersection = issueReferencesForPathAtSourceHead.stream()
                    .map(IssueReference::getId).collect(Collectors.toSet());
            // Only IDs seen on both sides can have matched comments; an ID on just one side is
            // wholly added or removed. For example, {A, B} at head and {B, C} at base give the
            // intersection {B}.
            issueReferenceIdsIntersection.retainAll(issueReferencesForPathAtMergeBase.stream()
                    .map(IssueReference::getId).collect(Collectors.toSet()));
            // This must run before the removeIf calls below, because those calls drop the shared
            // IDs that the matching step needs.
            splitAddedAndRemovedRefsFromRefsInModifiedCode(uniformPath, issueReferenceIdsIntersection, addedReferences,
                    removedReferences, referencesInChangedCode);
            // After this, each set holds only the IDs unique to its side, which the fill methods
            // then report in full.
            issueReferencesForPathAtMergeBase
                    .removeIf(issueReference -> issueReferenceIdsIntersection.contains(issueReference.getId()));
            issueReferencesForPathAtSourceHead
                    .removeIf(issueReference -> issueReferenceIdsIntersection.contains(issueReference.getId()));

            fillAddedReferencesForUniqueRequirementIds(uniformPath, issueReferencesForPathAtSourceHead, addedReferences);
            fillRemovedReferencesForUniqueRequirementIds(uniformPath, issueReferencesForPathAtMergeBase,
                    removedReferences);
        }
    }

    /**
     * Computes the difference of the requirement referencing code comments of a single uniform path. The requirement
     * code references of a requirement ID are first matched by comparing the signatures of the entities they reference.
     * The remaining ones are then matched by traversing the method history. Matched references are treated as
     * references in changed code, the unmatched ones as added or removed.
     */
    private void splitAddedAndRemovedRefsFromRefsInModifiedCode(String uniformPath, Set<String> issueReferenceIds,
                                                                List<RequirementReferenceDiff> addedReferences,
                                                                List<RequirementReferenceDiff> removedReferences,
                                                                List<RequirementReferenceDiff> referencesInChangedCode)
            throws StorageException {
        for (String issueReferenceId : issueReferenceIds) {
            // For an ID in the intersection, both maps are expected to hold a set for this path,
            // since each ID was taken from an issue reference in this path; a missing entry would
            // be null here. These sets come from the maps themselves, so the removeIf calls below
            // change the stored sets, not copies.
            Set<RequirementCodeReference> referencesAtSourceHead = reqCodeRefsByUniformPathAndReqIdAtSourceHead
                    .getValue(uniformPath, issueReferenceId);
            Set<RequirementCodeReference> referencesAtMergeBase = reqCodeRefsByUniformPathAndReqIdAtMergeBase
                    .getValue(uniformPath, issueReferenceId);
            // New strategy objects are built for every requirement ID, though they depend only on
            // the commits and token maps.
            Set<RequirementCodeReference> referencesIntersection = determineReqCodeReferenceIntersection(
                    new EntitySignatureComparingStrategy(tokenElementsByUniformPathAtMergeBase,
                            tokenElementsByUniformPathAtSourceHead, indexHelper.getSourceBranchHead(),
                            indexHelper.getMergeBase()),
                    new MethodHistoryTraversalStrategy(indexHelper.getSourceBranchHead(),
                            indexHelper.getMergeBase(), indexHelper.getProjectStorageSystem()),
                    uniformPath, issueReferenceId, referencesAtSourceHead, referencesAtMergeBase,
                    referencesInChangedCode);
            // Whatever neither strategy matched is what remains: head-only comments count as added
            // and base-only comments as removed.
            referencesAtSourceHead.removeIf(referencesIntersection::contains);
            referencesAtMergeBase.removeIf(referencesIntersection::contains);
            // Added diffs carry only the source side line and entity, and the merge base fields
            // are null; removed diffs below are the reverse.
            addedReferences.addAll(referencesAtSourceHead.stream()
                    .map(ref -> new RequirementReferenceDiff(uniformPath, issueReferenceId,
                            ref.getCommentLineNumber(), null, indexHelper.getSourceBranchHead(),
                            indexHelper.getMergeBase(), ref.getReferencedShallowEntity(), null))
                    .collect(Collectors.toList()));
            removedReferences.addAll(referencesAtMergeBase.stream()
                    .map(ref -> new RequirementReferenceDiff(uniformPath, issueReferenceId, null,
                            ref.getCommentLineNumber(), indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
                            null, ref.getReferencedShallowEntity()))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Applies the differencing strategies for the requirement code references in order to find out how they changed
     * from the merge base to the source head.
     */
    private Set<RequirementCodeReference> determineReqCodeReferenceIntersection(
            EntitySignatureComparingStrategy entitySignatureComparingStrategy,
            MethodHistoryTraversalStrategy methodHistoryTraversalStrategy, String uniformPath,
            String requirementId, Set<RequirementCodeReference> referencesAtSourceHead,
            Set<RequirementCodeReference> referencesAtMergeBase, List<RequirementReferenceDiff> referencesInChangedCode)
            throws StorageException {
        // Signature matching runs first, and its matches are taken out of both inputs so that the
        // history traversal only sees the references still unmatched and never pairs one reference
        // twice.
        Set<RequirementCodeReference> requirementCodeReferenceIntersection = new HashSet<>(
                entitySignatureComparingStrategy.getRequirementReferenceIntersection(uniformPath, requirementId,
                        referencesAtSourceHead, referencesAtMergeBase, referencesInChangedCode));
        referencesAtSourceHead.removeAll(requirementCodeReferenceIntersection);
        referencesAtMergeBase.removeAll(requirementCodeReferenceIntersection);

        // Both strategies also write their matches straight into referencesInChangedCode; the
        // returned union is used only to take matched references out of the added and removed
        // results.
        requirementCodeReferenceIntersection
                .addAll(methodHistoryTraversalStrategy.getRequirementReferenceIntersection(uniformPath, requirementId,
                        referencesAtSourceHead, referencesAtMergeBase, referencesInChangedCode));
        return requirementCodeReferenceIntersection;
    }

    /**
     * Add the requirement code references for the requirement IDs mentioned in the source head to the added code
     * references.
     */
    private void fillAddedReferencesForUniqueRequirementIds(String uniformPath,
                                                            Set<IssueReference> issueReferencesForPathAtSourceHead,
                                                            List<RequirementReferenceDiff> addedReferences) {
        // The set has been reduced to IDs found only at the source head, so every code reference
        // for those IDs counts as added. If an ID has no code reference in this path, getValue
        // returns null here.
        for (IssueReference issueReference : issueReferencesForPathAtSourceHead) {
            Set<RequirementCodeReference> requirementCodeReferences = reqCodeRefsByUniformPathAndReqIdAtSourceHead
                    .getValue(uniformPath, issueReference.getId());
            addedReferences.addAll(requirementCodeReferences.stream()
                    .map(ref -> new RequirementReferenceDiff(uniformPath, issueReference.getId(),
                            ref.getCommentLineNumber(), null, indexHelper.getSourceBranchHead(),
                            indexHelper.getMergeBase(), ref.getReferencedShallowEntity(), null))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Add the requirement code references for the requirement IDs mentioned in the merge base to the removed code
     * references.
     */
    private void fillRemovedReferencesForUniqueRequirementIds(String uniformPath,
                                                              Set<IssueReference> issueReferencesForPathAtMergeBase,
                                                              List<RequirementReferenceDiff> removedReferences) {
        // This mirrors the added case: IDs found only at the merge base report all of their code
        // references as removed.
        for (IssueReference issueReference : issueReferencesForPathAtMergeBase) {
            Set<RequirementCodeReference> requirementCodeReferences = reqCodeRefsByUniformPathAndReqIdAtMergeBase
                    .getValue(uniformPath, issueReference.getId());
            removedReferences.addAll(requirementCodeReferences.stream()
                    .map(ref -> new RequirementReferenceDiff(uniformPath, issueReference.getId(), null,
                            ref.getCommentLineNumber(), indexHelper.getSourceBranchHead(),
                            indexHelper.getMergeBase(), null, ref.getReferencedShallowEntity()))
                    .collect(Collectors.toList()));
        }
    }
}
