package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.RequirementCodeReferenceIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Static helpers shared by the calculator and the matching strategies.
 */
public class MergeRequestImpactedRequirementsCalculatorUtils {

    /**
     * Compares the entities referenced by two requirement referencing comments by their start tokens concatenated.
     *
     * @param firstReference The first requirement referencing comment
     * @param secondReference The second requirement referencing comment
     * @return True if the entities match and false if not.
     */
    public static boolean isSignatureEqual(RequirementCodeReference firstReference,
            RequirementCodeReference secondReference) {
        RequirementCodeReference.ReferencedShallowEntity requirementCodeReference1Entity = firstReference
                .getReferencedShallowEntity();
        RequirementCodeReference.ReferencedShallowEntity requirementCodeReference2Entity = secondReference
                .getReferencedShallowEntity();

        // The start tokens are joined with no separator, so ["a","bc"] and ["ab","c"] both give
        // "abc" and compare as equal. An entity with no start tokens gives "", which equals any
        // other entity that has none.
        String requirementCodeReference1StartTokensConcatenated = requirementCodeReference1Entity.getStartTokenTexts().stream()
                .reduce(String::concat).orElse("");
        String requirementCodeReference2StartTokensConcatenated = requirementCodeReference2Entity.getStartTokenTexts().stream()
                .reduce(String::concat).orElse("");

        return requirementCodeReference1StartTokensConcatenated
                .equals(requirementCodeReference2StartTokensConcatenated);
    }

    /**
     * Transforms the index of the requirement code reference in the format {RequirementId -> [RequirementCodeReference, ...]} to
     * {UniformPath -> {RequirementId -> [RequirementCodeReference, ...]}} by only retaining requirement referencing comments
     * that are located within at least one of the affected uniform paths.
     *
     * @return The {UniformPath -> {RequirementId -> [RequirementCodeReference, ...]}} index of the requirement code references.
     */
    public static TwoDimHashMap<String, String, Set<RequirementCodeReference>> buildRequirementCodeReferencesByUniformPathAndRequirementId(
            RequirementCodeReferenceIndex requirementCodeReferenceIndex, List<String> issueReferenceIds,
            Set<String> uniformPaths) throws StorageException {
        // The results are taken to line up by index with issueReferenceIds, which the loop below
        // relies on.
        List<ArrayList<RequirementCodeReference>> codeReferencesForRequirementIds = requirementCodeReferenceIndex
                .getValues(issueReferenceIds);

        TwoDimHashMap<String, String, Set<RequirementCodeReference>> codeReferencesByUniformPathByRequirementId = new TwoDimHashMap<>();
        for (int i = 0; i < issueReferenceIds.size(); i++) {
            String requirementId = issueReferenceIds.get(i);
            List<RequirementCodeReference> codeReferencesForRequirementId = codeReferencesForRequirementIds.get(i);

            // A reference outside the given paths is skipped, even though the index lookup is by
            // requirement ID over the whole project.
            for (RequirementCodeReference codeReference : codeReferencesForRequirementId) {
                String uniformPath = codeReference.getUniformPath();
                if (!uniformPaths.contains(uniformPath)) {
                    continue;
                }

                Set<RequirementCodeReference> requirementCodeReferences = codeReferencesByUniformPathByRequirementId
                        .getValue(uniformPath, requirementId);
                // Each (path, requirement ID) pair gets its own HashSet, so duplicate references
                // collapse into one by their equals. Putting the set back after the add is
                // harmless when the set was already stored.
                if (requirementCodeReferences == null) {
                    requirementCodeReferences = new HashSet<>();
                }
                requirementCodeReferences.add(codeReference);
                codeReferencesByUniformPathByRequirementId.putValue(uniformPath, requirementId,
                        requirementCodeReferences);
            }
        }
        return codeReferencesByUniformPathByRequirementId;
    }
}
