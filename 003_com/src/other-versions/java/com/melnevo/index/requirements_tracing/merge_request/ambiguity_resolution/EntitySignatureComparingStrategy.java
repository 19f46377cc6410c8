/*
 * Matches requirement references at the source head against those at the merge base by comparing
 * every pair for equal signatures, and collects each reference that has a signature-equal partner
 * on the other side. For each matched pair it checks whether the source-head entity's text region
 * differs between the merge-base and source-head token snapshots of the file. If it does, it
 * appends a RequirementReferenceDiff to the caller's list. The token maps and both commit
 * descriptors are fixed at construction and shared by all calls.
 */
package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedRequirementsCalculatorUtils;
import com.melnevo.index.requirements_tracing.merge_request.RequirementReferenceDiff;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.index.resource.utils.DiffUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Resolves ambiguity for requirement code references in a MR impact analysis by comparing the signatures of the
 * referenced code entities.
 */
public class EntitySignatureComparingStrategy {

    /**
     * Token info per uniform path at the merge base, looked up by the file's path when checking
     * for a change; a missing path yields null, which is passed on to DiffUtils as is.
     */
    private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase;
    /**
     * Token info per uniform path at the source head, the other side of the same diff check.
     */
    private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead;
    /**
     * Stored unchanged in every RequirementReferenceDiff this instance creates, together with the
     * merge-base commit.
     */
    private final CommitDescriptor sourceHeadCommit;
    private final CommitDescriptor mergeBaseCommit;


    public EntitySignatureComparingStrategy(Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase,
                                            Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead,
                                            CommitDescriptor sourceHeadCommit, CommitDescriptor mergeBaseCommit) {
        this.tokenElementsByUniformPathAtMergeBase = tokenElementsByUniformPathAtMergeBase;
        this.tokenElementsByUniformPathAtSourceHead = tokenElementsByUniformPathAtSourceHead;
        this.sourceHeadCommit = sourceHeadCommit;
        this.mergeBaseCommit = mergeBaseCommit;
    }


    /**
     * Compares the signature of two code entities and matches them.
     */
    public Set<RequirementCodeReference> getRequirementReferenceIntersection(String uniformPath,
                                                                             String requirementId,
                                                                             Set<RequirementCodeReference> referencesAtSourceHead,
                                                                             Set<RequirementCodeReference> referencesAtMergeBase,
                                                                             List<RequirementReferenceDiff> referencesInChangedCode) {
        // A HashSet, so a reference added by several matches keeps a single entry as far as its
        // equality allows.
        Set<RequirementCodeReference> requirementCodeReferenceIntersection = new HashSet<>();

        // Every source-head reference is compared with every merge-base reference, so 2 head and 3
        // base references give 6 comparisons. A head reference equal to several base references
        // produces one diff per match.
        for (RequirementCodeReference reqCodeReferenceAtSourceHead : referencesAtSourceHead) {
            for (RequirementCodeReference reqCodeReferenceAtMergeBase : referencesAtMergeBase) {
                if (MergeRequestImpactedRequirementsCalculatorUtils.isSignatureEqual(reqCodeReferenceAtSourceHead,
                                                                                     reqCodeReferenceAtMergeBase)) {
                    // Both sides of a match are added, so the result mixes merge-base and
                    // source-head references; references with no signature partner are left out.
                    requirementCodeReferenceIntersection.add(reqCodeReferenceAtMergeBase);
                    requirementCodeReferenceIntersection.add(reqCodeReferenceAtSourceHead);

                    // Only the source-head entity's region is checked; the merge-base entity's
                    // offsets play no part in the decision.
                    if (determineIfReferenceIsChangedInSourceHead(uniformPath, reqCodeReferenceAtSourceHead)) {
                        // The caller's list is changed in place; each entry carries both comment
                        // lines and both referenced entities.
                        referencesInChangedCode.add(new RequirementReferenceDiff(uniformPath,
                                                                                 requirementId,
                                                                                 reqCodeReferenceAtSourceHead.getCommentLineNumber(),
                                                                                 reqCodeReferenceAtMergeBase.getCommentLineNumber(),
                                                                                 sourceHeadCommit,
                                                                                 mergeBaseCommit,
                                                                                 reqCodeReferenceAtSourceHead.getReferencedShallowEntity(),
                                                                                 reqCodeReferenceAtMergeBase.getReferencedShallowEntity()));
                    }
                }
            }
        }
        return requirementCodeReferenceIntersection;
    }

    /**
     * Builds a TextRegionLocation from the uniform path, given twice, and the entity's start and
     * end offsets and lines. DiffUtils then decides from the two token snapshots whether that
     * region changed.
     */
    private boolean determineIfReferenceIsChangedInSourceHead(String uniformPath,
                                                              RequirementCodeReference reqCodeReferenceAtSourceHead) {
        RequirementCodeReference.ReferencedShallowEntity requirementCodeEntityAtSourceHead =
                reqCodeReferenceAtSourceHead.getReferencedShallowEntity();
        return DiffUtils.isChanged(new TextRegionLocation(uniformPath, uniformPath,
                                                          requirementCodeEntityAtSourceHead.getStartOffset(),
                                                          requirementCodeEntityAtSourceHead.getEndOffset(),
                                                          requirementCodeEntityAtSourceHead.getStartLine(),
                                                          requirementCodeEntityAtSourceHead.getEndLine()),
                                   tokenElementsByUniformPathAtMergeBase.get(uniformPath),
                                   tokenElementsByUniformPathAtSourceHead.get(uniformPath));
    }
}
