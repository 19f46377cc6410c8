/*
 * For each source-head requirement reference, finds the method whose region exactly matches the
 * reference in the method index at the source-head commit. It then walks that method's predecessor
 * links back through history until it reaches versions last updated at or before the merge base.
 * Those boundary predecessors are matched against merge-base references by method name and
 * offsets, and each match puts both references into the result set. A per-reference change flag is
 * set when the method was last changed at the head commit, or when any predecessor seen on the
 * walk was last changed at its own commit. That flag decides whether a match is also recorded as a
 * RequirementReferenceDiff. The method index is opened through the storage system with a history
 * read option for the commit being looked at.
 */
package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import com.melnevo.index.requirements_tracing.merge_request.RequirementReferenceDiff;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Resolves ambiguity for requirement code references in a MR impact analysis by traversing the history of the
 * referenced methods. This only works if the code entity type is a method.
 */
public class MethodHistoryTraversalStrategy {

    private final CommitDescriptor sourceHeadCommit;
    private final CommitDescriptor mergeBaseCommit;
    /**
     * Opened once per source-head reference and once per predecessor lookup, each time with a
     * history read option for a specific commit.
     */
    private final SchemaAwareStorageSystem projectStorageSystem;


    public MethodHistoryTraversalStrategy(CommitDescriptor sourceHeadCommit, CommitDescriptor mergeBaseCommit, SchemaAwareStorageSystem projectStorageSystem) {
        this.sourceHeadCommit = sourceHeadCommit;
        this.mergeBaseCommit = mergeBaseCommit;
        this.projectStorageSystem = projectStorageSystem;
    }


    /**
     * Traverses the history of the methods referenced at the source head back to the merge base and matches them with
     * the references at the merge base.
     */
    public Set<RequirementCodeReference> getRequirementReferenceIntersection(String uniformPath, String requirementId,
                                                                             Set<RequirementCodeReference> referencesAtSourceHead,
                                                                             Set<RequirementCodeReference> referencesAtMergeBase,
                                                                             List<RequirementReferenceDiff> referencesInChangedCode) throws StorageException {
        Set<RequirementCodeReference> requirementCodeReferenceIntersection = new HashSet<>();

        for (RequirementCodeReference reqCodeReferenceAtSourceHead : referencesAtSourceHead) {
            // The index at the source head is opened anew for each reference in the loop.
            AssociatedMethodInfo associatedMethodInfo = getAssociatedMethodInfo(uniformPath,
                                                                                reqCodeReferenceAtSourceHead,
                                                                                (MethodInfoIndex) projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
                                                                                                                                        IndexUtils.createReadHistoryAccessOption(sourceHeadCommit)));
            // References whose offsets match no method region, such as non-method entities,
            // contribute nothing here, even if a merge-base reference has the same signature.
            if (associatedMethodInfo == null) {
                continue;
            }

            boolean realChangeFound = false;
            // Compared by timestamp equality, not by commit identity: a method whose last change
            // has the head commit's timestamp counts as changed at the head.
            if (associatedMethodInfo.getLastChangedTimestamp() == sourceHeadCommit.getTimestamp()) {
                realChangeFound = true;
            }

            Pair<List<Pair<CommitDescriptor, String>>, Boolean> predecessorsWithChangeFound =
                    findFirstAvailableVersionsAfterMergeBase(associatedMethodInfo);

            // The OR keeps a change found at the head even if the walk finds none; the flag
            // applies to every match of this one head reference.
            realChangeFound |= predecessorsWithChangeFound.getSecond();

            // Only the predecessors at or before the merge base returned by the traversal are matched
            // against the merge-base references; each match adds the pair.
            for (Pair<CommitDescriptor, String> predecessor : predecessorsWithChangeFound.getFirst()) {
                // Each boundary predecessor's method info is loaded at its own commit and matched
                // by name and offsets against the merge-base references.
                Optional<RequirementCodeReference> sameReferenceAtMergeBase =
                        findTheSameReferenceInMergeBase(retrievePredecessorMethodInfo(predecessor),
                                                        referencesAtMergeBase);
                if (sameReferenceAtMergeBase.isPresent()) {
                    addToIntersectionAndChangedCodeReferences(requirementId, uniformPath,
                                                              sameReferenceAtMergeBase.get(),
                                                              reqCodeReferenceAtSourceHead,
                                                              requirementCodeReferenceIntersection,
                                                              referencesInChangedCode, realChangeFound);
                }
            }
        }
        return requirementCodeReferenceIntersection;
    }

    /**
     * Both references always enter the intersection; a diff entry with both comment lines and
     * entities is added only when a real change was found.
     */
    private void addToIntersectionAndChangedCodeReferences(String requirementId, String uniformPath,
                                                           RequirementCodeReference referenceAtMergeBase,
                                                           RequirementCodeReference reqCodeReferenceAtSourceHead,
                                                           Set<RequirementCodeReference> requirementCodeReferenceIntersection,
                                                           List<RequirementReferenceDiff> referencesInChangedCode,
                                                           boolean realChangeFound) {
        requirementCodeReferenceIntersection.add(referenceAtMergeBase);
        requirementCodeReferenceIntersection.add(reqCodeReferenceAtSourceHead);

        if (realChangeFound) {
            referencesInChangedCode.add(new RequirementReferenceDiff(uniformPath,
                                                                     requirementId,
                                                                     reqCodeReferenceAtSourceHead.getCommentLineNumber(),
                                                                     referenceAtMergeBase.getCommentLineNumber(),
                                                                     sourceHeadCommit,
                                                                     mergeBaseCommit,
                                                                     reqCodeReferenceAtSourceHead.getReferencedShallowEntity(),
                                                                     referenceAtMergeBase.getReferencedShallowEntity()));
        }
    }

    /**
     * A merge-base reference matches only if its entity name equals the method name and its start
     * and end offsets equal the region's. For example, foo at 120 to 240 matches a region 120 to
     * 240, but foo at 121 to 240 does not. The first match found is returned, or an empty Optional
     * if none is.
     */
    private Optional<RequirementCodeReference> findTheSameReferenceInMergeBase(AssociatedMethodInfo firstMethodInfoAfterMergeBase,
                                                                               Set<RequirementCodeReference> referencesAtMergeBase) {
        return referencesAtMergeBase.stream().filter(
                ref -> ref.getReferencedShallowEntity().getName().equals(
                        firstMethodInfoAfterMergeBase.getMethodName()) && ref.getReferencedShallowEntity().getStartOffset() == firstMethodInfoAfterMergeBase.getAssociatedRegion().getStart() && ref.getReferencedShallowEntity().getEndOffset() == firstMethodInfoAfterMergeBase.getAssociatedRegion().getEnd()).findFirst();
    }

    /**
     * Breadth-first walk, one level per loop pass, starting from the head version. Each non-dummy
     * predecessor is loaded; if it was last updated after the merge base it goes to the next
     * level, otherwise it is kept and its branch stops. For example, head H has predecessor P1,
     * updated after the merge base, whose predecessor P0 was updated before it. Pass one queues
     * P1, pass two keeps P0, pass three starts with nothing and ends the loop, giving [P0]. No
     * visited set is kept, so a predecessor reached along two paths is processed once per path.
     */
    @SuppressWarnings("unchecked")
    private Pair<List<Pair<CommitDescriptor, String>>, Boolean> findFirstAvailableVersionsAfterMergeBase(AssociatedMethodInfo associatedMethodInfo) throws StorageException {
        // The level list is never mutated; each pass replaces it with a new list.
        List<AssociatedMethodInfo> versionsAfterMergeBase = List.of(associatedMethodInfo);
        List<Pair<CommitDescriptor, String>> predecessors = new ArrayList<>();

        boolean realChangeFound = false;
        while (!versionsAfterMergeBase.isEmpty()) {
            List<AssociatedMethodInfo> nextVersionsAfterMergeBase = new ArrayList<>();
            // Collected per pass; only those whose versions are no longer newer than the merge
            // base are kept in the result, across all passes.
            List<Pair<CommitDescriptor, String>> levelPredecessors = new ArrayList<>();
            for (AssociatedMethodInfo version : versionsAfterMergeBase) {
                // A version without predecessor info ends its branch without contributing
                // anything.
                if (version.getPredecessorCommitsWithKeys() == null) {
                    continue;
                }
                levelPredecessors.addAll(
                        version.getPredecessorCommitsWithKeys().toList().stream().filter(predecessor -> !AssociatedMethodInfo.isDummyCommit(predecessor.getFirst())).collect(Collectors.toList()));
            }
            for (Pair<CommitDescriptor, String> predecessor : levelPredecessors) {
                AssociatedMethodInfo predecessorMethodInfo = retrievePredecessorMethodInfo(predecessor);
                // This runs before the merge-base test, so a change at a boundary predecessor, at
                // or before the merge base, also sets the flag.
                if (predecessorMethodInfo.getLastChangedTimestamp() == predecessor.getFirst().getTimestamp()) {
                    realChangeFound = true;
                }
                // The comparison is strict, so a predecessor updated exactly at the merge-base
                // timestamp is treated as a boundary predecessor.
                if (predecessorMethodInfo.getLastInfoUpdateCommit().getTimestamp() > mergeBaseCommit.getTimestamp()) {
                    nextVersionsAfterMergeBase.add(predecessorMethodInfo);
                } else {
                    predecessors.add(predecessor);
                }
            }
            versionsAfterMergeBase = nextVersionsAfterMergeBase;
        }
        return new Pair<>(predecessors, realChangeFound);
    }

    /**
     * Scans every method info of the path at the source head and returns the one whose region
     * start and end equal the entity's offsets, or null if there is none.
     */
    private static AssociatedMethodInfo getAssociatedMethodInfo(String uniformPath,
                                                                RequirementCodeReference requirementCodeReference,
                                                                MethodInfoIndex methodInfoIndex) throws StorageException {
        AssociatedMethodInfo associatedMethodInfo = null;
        List<AssociatedMethodInfo> associatedMethodInfosAtSourceHead =
                methodInfoIndex.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(List.of(uniformPath));
        for (AssociatedMethodInfo methodInfo : associatedMethodInfosAtSourceHead) {
            if (methodInfo.getAssociatedRegion().getStart() == requirementCodeReference.getReferencedShallowEntity().getStartOffset() && methodInfo.getAssociatedRegion().getEnd() == requirementCodeReference.getReferencedShallowEntity().getEndOffset()) {
                // No break, so when several methods match exactly, the last one in the list wins.
                associatedMethodInfo = methodInfo;
            }
        }
        return associatedMethodInfo;
    }

    /**
     * Expects a key of three parts separated by "#!#": fewer parts make the array access fail, and
     * non-numeric offsets make parseInt throw NumberFormatException. The index is opened at the
     * predecessor's own commit, so the lookup sees the method as it was there.
     */
    private AssociatedMethodInfo retrievePredecessorMethodInfo(Pair<CommitDescriptor, String> predecessor) throws StorageException {
        String key = predecessor.getSecond();
        // The key consists of the uniform path, the start offset and the end offset.
        String[] splitInPathAndOffsets = key.split("#!#");
        MethodInfoIndex methodInfoIndex = (MethodInfoIndex) projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
                                                                                                  IndexUtils.createReadHistoryAccessOption(
                                                                                                          predecessor.getFirst()));
        return methodInfoIndex.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(splitInPathAndOffsets[0],
                                                                                    new OffsetBasedRegion(
                                                                                            Integer.parseInt(
                                                                                                    splitInPathAndOffsets[1]),
                                                                                            Integer.parseInt(
                                                                                                    splitInPathAndOffsets[2])));
    }
}
