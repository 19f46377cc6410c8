/*
 * Base for analysis steps that find issue IDs in code comments and keep the issue reference index
 * in line with the code. getUniformPathsIssueReferences walks added or changed files whose
 * language the shallow parser supports. It matches the pattern in each extracted comment and lets
 * the subclass turn each matched ID into regions via createIssueReference, which gathers them per
 * path and ID in a shared map. Files without matches are recorded apart. storeIssueReferences then
 * merges the collected references into the index, replacing only references of the given type, and
 * drops entries of recorded paths that hold nothing else. These methods never clear either
 * collection, so results build up across calls on one instance.
 */
package com.melnevo.index.issue_reference;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.analysis.comments.CommentExtractor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

public abstract class CodeToReferenceMappingSynchronizerBase extends AnalysisStepBase {
    /**
     * Added or changed keys of this delta drive the comment scan; its deleted keys drive
     * removeValuesFromIssueReferenceIndex.
     */
    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    protected KeyDelta contentDelta;
    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    protected TokenElementIndex tokenElementIndex;
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected IssueReferenceIndex issueReferenceIndex;

    /**
     * Keyed by uniform path, then reference ID, so one IssueReference per ID and file collects the
     * regions from every comment of that file.
     */
    private final TwoDimHashMap<String, String, IssueReference> issueReferencesById = new TwoDimHashMap<>();

    /**
     * Filled by getUniformPathsIssueReferences and read by position in storeIssueReferences.
     */
    protected List<String> pathsInAddedOrChangedFilesWithNoReferences = new ArrayList<>();

    protected PairList<String, ArrayList<IssueReference>> getUniformPathsIssueReferences(Pattern issueIdPattern,
                                                                                         EIssueReferenceType issueReferenceType)
            throws StorageException {
        List<TokenElementInfo> tokenElementInfos = tokenElementIndex
                .getValues(contentDelta.getAddedOrChangedKeysAsStrings(), true);

        PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = new PairList<>();

        for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
            // Unsupported files reach neither the result nor the no-references list, so their
            // existing index entries stay as they are.
            if (!ShallowParserFactory.supportsLanguage(tokenElementInfo.getLanguage())) {
                continue;
            }
            addIssueReferencesIntoMap(issueIdPattern, issueReferenceType, tokenElementInfo);
            // Some Paths may not contain issue references.
            // Add them to pathsInAddedOrChangedFilesWithNoReferences so that we can delete them from the existing index
            // since they could have previously contained references which have now been removed, so the index entries
            // must now be deleted.
            if (issueReferencesById.getSecondMap(tokenElementInfo.getUniformPath()) == null) {
                pathsInAddedOrChangedFilesWithNoReferences.add(tokenElementInfo.getUniformPath());
                continue;
            }
            // Copied into a new ArrayList because both the result and the index values are typed
            // as ArrayList.
            ArrayList<IssueReference> issueReferences = new ArrayList<>(
                    issueReferencesById.getValuesByFirstKey(tokenElementInfo.getUniformPath()));
            uniformPathsWithIssueReferences.add(tokenElementInfo.getUniformPath(), issueReferences);
        }
        return uniformPathsWithIssueReferences;
    }

    /**
     * Each comment is reduced to a map from matched ID to regions, and the subclass is called once
     * per distinct ID with all its regions in that comment.
     */
    private void addIssueReferencesIntoMap(Pattern issueIdPattern, EIssueReferenceType issueReferenceType,
                                           TokenElementInfo tokenElementInfo) {
        List<IToken> tokens = tokenElementInfo.getTokens();
        List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
        String uniformPath = tokenElementInfo.getUniformPath();
        for (Comment comment : CommentExtractor.extractComments(tokens, tokenElementInfo, false)) {
            Map<String, List<OffsetBasedRegion>> regionsByReferenceId = getIssueReferenceRegions(comment, issueIdPattern);

            for (String issueReferenceId : regionsByReferenceId.keySet()) {
                createIssueReferenceForIssueReferenceIdInComment(issueReferenceId, issueReferenceType, uniformPath,
                        regionsByReferenceId, comment, entities);
            }
        }
    }

    /**
     * Takes a comment and returns a map of issue references as strings and their corresponding regions in the comment.
     * A region is defined by its start and end offset.
     * There can be multiple regions per issue reference, since the same reference may occur several times in a
     * comment.
     */
    private static Map<String, List<OffsetBasedRegion>> getIssueReferenceRegions(Comment comment, Pattern issueIdPattern) {
        Map<String, List<OffsetBasedRegion>> regionsByReferenceId = new HashMap<>();

        // Matched against the raw comment text, so region offsets count from the comment start;
        // the file offset is handed to createIssueReference separately.
        Matcher matcher = issueIdPattern.matcher(comment.getRawCommentText());

        while (matcher.find()) {
            // The whole match is the key, so equal matches share one list. Example: for a comment
            // "ABC-1 see ABC-1" the key ABC-1 gets two regions, built from start and end 0 and 5,
            // then 10 and 15.
            String issueReferenceId = matcher.group();

            List<OffsetBasedRegion> offsetBasedRegions = regionsByReferenceId.computeIfAbsent(issueReferenceId, key -> new ArrayList<>());

            OffsetBasedRegion offsetBasedRegion = new OffsetBasedRegion(matcher.start(), matcher.end());
            offsetBasedRegions.add(offsetBasedRegion);

            regionsByReferenceId.put(matcher.group(), offsetBasedRegions);
        }

        return regionsByReferenceId;
    }

    /**
     * Receives the comment and the file's shallow entities, so the subclass decides whether and
     * how to call createIssueReference for this ID.
     */
    protected abstract void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId, EIssueReferenceType issueReferenceType, String uniformPath, Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment comment, List<ShallowEntity> entities);

    /**
     * The reference is created the first time a path and ID pair is seen; later calls, including
     * calls from other comments, add their regions to the same object. regionsByReferenceId must
     * hold issueReferenceId, since its list is iterated without a null check.
     */
    protected void createIssueReference(String issueReferenceId, EIssueReferenceType issueReferenceType,
                                        String uniformPath, Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentOffset) {
        if (!issueReferencesById.containsKey(uniformPath, issueReferenceId)) {
            issueReferencesById.putValue(uniformPath, issueReferenceId,
                    new IssueReference(issueReferenceId, issueReferenceType, uniformPath));
        }
        IssueReference issueReference = issueReferencesById.getValue(uniformPath, issueReferenceId);
        for (OffsetBasedRegion region : regionsByReferenceId.get(issueReferenceId)) {
            issueReference.addRegion(commentOffset, region);
        }
    }

    /**
     * Stores the given issueReferences in the IssueReferenceIndex, replacing existing references of the given type
     * while preserving references of other types.
     * Paths in pathsInAddedOrChangedFilesWithNoReferences are removed from the index if they hold no references of
     * another type.
     */
    protected void storeIssueReferences(
            PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences,
            EIssueReferenceType issueReferenceType) throws StorageException {
        Set<String> keysToRemove = new HashSet<>();
        // The returned list is read by position, so entry i belongs to the i-th recorded path; a
        // null entry means the path has no stored references and needs no action.
        List<ArrayList<IssueReference>> references = issueReferenceIndex
                .getValues(pathsInAddedOrChangedFilesWithNoReferences);
        for (int i = 0; i < references.size(); i++) {
            if (references.get(i) != null) {
                boolean refsOfOtherTypesAbsent = references.get(i).stream()
                        .filter(reference -> reference.getType() != issueReferenceType).findAny().isEmpty();
                // A path holding only references of this type is deleted; otherwise an empty list
                // is added so the merge below strips this type and keeps the others.
                if (refsOfOtherTypesAbsent) {
                    keysToRemove.add(pathsInAddedOrChangedFilesWithNoReferences.get(i));
                } else {
                    uniformPathsWithIssueReferences.add(pathsInAddedOrChangedFilesWithNoReferences.get(i),
                            new ArrayList<>());
                }
            }
        }
        // Example: existing [r1 of type A, r2 of type B], issueReferenceType B and replacement
        // [r3] give [r1, r3].
        issueReferenceIndex.setOrMergeValues(uniformPathsWithIssueReferences, (existing, replacement) -> {
            List<IssueReference> existingIssues = existing.stream()
                    .filter(issue -> issue.getType() != issueReferenceType).collect(Collectors.toList());
            ArrayList<IssueReference> issueReferences = new ArrayList<>();
            issueReferences.addAll(existingIssues);
            issueReferences.addAll(replacement);
            return issueReferences;
        });
        // Each recorded path lands in only one branch above, so nothing that was merged is removed
        // here.
        issueReferenceIndex.removeValues(keysToRemove);
    }

    /**
     * Remove all index entries that belong to paths which were removed from the content index (contentDelta)
     */
    protected void removeValuesFromIssueReferenceIndex() throws StorageException {
        issueReferenceIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
    }
}
