/*
 * Static helpers for working out which spec items a merge request touches, sharing no state
 * besides the logger. One compares two code references by the concatenated start token texts of
 * their referenced non-preprocessed shallow entities. Another reads a code reference index for a
 * list of spec item ids and groups the hits by uniform path and id, keeping only the given paths.
 * A third collects the distinct issue ids from references grouped by path.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Helper class containing utility functions.
 */
public class MergeRequestImpactedSpecItemsCalculatorUtils {
    /** Logger used for logging within this class. */
    private static final Logger LOGGER = LogManager.getLogger();

    public static boolean isSignatureEqual(SpecItemCodeReference specItemCodeReference,
                                           SpecItemCodeReference otherSpecItemCodeReference) {
        SpecItemCodeReference.ReferencedShallowEntity referencedShallowEntity = specItemCodeReference
                .getReferencedNonPreprocessedShallowEntity();
        SpecItemCodeReference.ReferencedShallowEntity otherReferencedShallowEntity = otherSpecItemCodeReference
                .getReferencedNonPreprocessedShallowEntity();

        // An entity with no start tokens reduces to the empty string, so two such entities compare
        // as equal.
        String myStartTokenText = referencedShallowEntity.getStartTokenTexts().stream().reduce(String::concat)
                .orElse("");
        String otherStartTokenText = otherReferencedShallowEntity.getStartTokenTexts().stream()
                .reduce(String::concat).orElse("");
        return myStartTokenText.equals(otherStartTokenText);
    }

    /**
     * Supportive method to build up the map from code references in given files to spec item ids based on the given
     * code reference index.
     *
     * @param uniformPaths      Uniform paths to get the entries for
     * @param specItemIds       Spec item ids to get the entries for
     * @return the 2D Map of the {@link SpecItemCodeReference}s by uniform path and {@link MelnevoIssueId}
     */
    public static TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> buildSpecItemCodeReferencesByUniformPathAndSpecItemId(
            SpecItemCodeReferenceIndex specItemCodeReferenceIndex, List<MelnevoIssueId> specItemIds,
            Set<String> uniformPaths) throws StorageException {
        // Element i of the returned list is read as the references for specItemIds.get(i), so the
        // ids are looked up in the same order as the given list.
        List<ArrayList<SpecItemCodeReference>> codeReferencesForSpecItemIds = specItemCodeReferenceIndex
                .getValues(CollectionUtils.map(specItemIds, MelnevoIssueId::getInternalId));

        TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> codeReferencesByUniformPathAndSpecItemId = new TwoDimHashMap<>();

        for (int i = 0; i < specItemIds.size(); i++) {
            MelnevoIssueId specItemId = specItemIds.get(i);
            List<SpecItemCodeReference> codeReferencesForSpecItemId = codeReferencesForSpecItemIds.get(i);
            // A null entry means the index holds no value for that id; the id is logged and gets
            // no entry in the result.
            if (codeReferencesForSpecItemId == null) {
                LOGGER.info("Code references for spec item id {} missing.", specItemId);
                continue;
            }

            for (SpecItemCodeReference codeReference : codeReferencesForSpecItemId) {
                String uniformPath = codeReference.getUniformPath();
                // References outside the requested paths are dropped, so a path becomes a key only
                // if at least one reference to a listed id lies in it.
                if (!uniformPaths.contains(uniformPath)) {
                    continue;
                }

                Set<SpecItemCodeReference> specItemCodeReferences = codeReferencesByUniformPathAndSpecItemId
                        .getValue(uniformPath, specItemId);
                // The set is created on the first hit for a path and id pair; storing it again on
                // later hits has no further effect. Equal references collapse into one set entry.
                if (specItemCodeReferences == null) {
                    specItemCodeReferences = new HashSet<>();
                }
                specItemCodeReferences.add(codeReference);
                codeReferencesByUniformPathAndSpecItemId.putValue(uniformPath, specItemId, specItemCodeReferences);
            }
        }
        return codeReferencesByUniformPathAndSpecItemId;
    }

    /**
     * Returns the distinct ids of all given issue references.
     */
    public static List<MelnevoIssueId> getDistinctSpecItemIds(
            Map<String, ArrayList<IssueReference>> refsByUniformPath) {
        // distinct keeps the first occurrence of each id, so the result order follows the
        // iteration order of the map's values.
        return refsByUniformPath.values().stream()
                .flatMap(Collection::stream)
                .map(IssueReference::getId)
                .distinct()
                .collect(Collectors.toList());
    }
}
