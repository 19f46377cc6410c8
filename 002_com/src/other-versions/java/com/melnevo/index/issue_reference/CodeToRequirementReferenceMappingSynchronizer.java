package com.melnevo.index.issue_reference;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.engine.text.comments.classification.requirements.CLikeRequirementsEntityExtractor;
import org.solmerio.engine.text.comments.classification.requirements.PythonRequirementsEntityExtractor;
import org.solmerio.engine.text.comments.classification.requirements.RequirementsEntityExtractorBase;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Scans the code for requirement IDs in comments and writes them to the {@link IssueReferenceIndex} and the
 * {@link RequirementCodeReferenceIndex}
 */
public class CodeToRequirementReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

    public static final String REQUIREMENT_ID_PATTERN_PARAMETER = "requirement-id-pattern";
    @StepParameter(REQUIREMENT_ID_PATTERN_PARAMETER)
    private String requirementIdPatternParameter;

    /** access the {@link RequirementCodeReferenceIndex index} */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "requirement-code-reference")
    private RequirementCodeReferenceIndex requirementCodeReferenceIndex;

    /** data structure saving the code references extracted from the comments mapped to their requirement ID */
    private final Map<String, ArrayList<RequirementCodeReference>> codeReferencesByIssueReferenceId = new HashMap<>();

    // Offset added to the token's line number to get the line number stored with the references
    private static final int LINE_NUMBER_OFFSET = 1;
    /** The entity we are currently mapping comments to */
    private ShallowEntity currentCommentEntity;
    /** The last extracted comment */
    private Comment lastComment = null;

    @Override
    public void execute() throws StorageException {
        Pattern requirementIdPattern = Pattern.compile(requirementIdPatternParameter);
        PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = getUniformPathsIssueReferences(
                requirementIdPattern, EIssueReferenceType.REQUIREMENT);

        storeIssueReferences(uniformPathsWithIssueReferences, EIssueReferenceType.REQUIREMENT);
        removeValuesFromIssueReferenceIndex();
        // Code references are written after the issue index so both indexes are updated in the
        // same run; references from files not in this delta are kept under each requirement ID.
        storeCodeReferences();
    }

    @Override
    protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId,
            EIssueReferenceType issueReferenceType, String uniformPath,
            Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment comment, List<ShallowEntity> entities) {
        createIssueReference(issueReferenceId, issueReferenceType, uniformPath, regionsByReferenceId,
                comment.getToken().getOffset());
        // End of line comments in python get no code reference
        if (comment.getToken().getLanguage() == ELanguage.PYTHON
                && comment.getToken().getType() == ETokenType.END_OF_LINE_COMMENT) {
            // These comments still produce an issue reference above; only the code reference is
            // skipped.
            return;
        }
        // Must run before addCodeReferenceIntoMap, which reads currentCommentEntity.
        mapCommentToEntity(entities, comment);
        // A token line of 0 is stored as line 1.
        addCodeReferenceIntoMap(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset(),
                comment.getToken().getLineNumber() + LINE_NUMBER_OFFSET);
    }

    /**
     * Maps the comment to its entity for showing the name in the UI
     * This only works for comments that are each processed
     * directly after one another.
     */
    private void mapCommentToEntity(List<ShallowEntity> entities, Comment currentComment) {
        // Consecutive calls for the same comment, one per matched ID, reuse the cached entity;
        // comparison is by identity, so each distinct comment gets its own entity.
        if (lastComment != currentComment) {
            lastComment = currentComment;
            currentCommentEntity = findEntityOfComment(entities, currentComment);
        }
    }

    /** Finds the entity a certain comment belongs to **/
    private static ShallowEntity findEntityOfComment(List<ShallowEntity> entities, Comment comment) {
        RequirementsEntityExtractorBase requirementsEntityExtractor;
        if (comment.getToken().getLanguage() == ELanguage.PYTHON) {
            // Python uses its own extractor; every other language falls back to the C-like one.
            requirementsEntityExtractor = new PythonRequirementsEntityExtractor(comment.getMethodFinder());
        } else {
            requirementsEntityExtractor = new CLikeRequirementsEntityExtractor(comment.getMethodFinder());
        }
        return requirementsEntityExtractor.getRequirementEntity(comment.getTokenIndex(), entities);
    }

    /**
     * Creates a {@link RequirementCodeReference} for the given {@link OffsetBasedRegion} and writes it to the
     * <code>codeReferencesByIssueReferenceId</code> map for further processing by {@link #storeCodeReferences}
     */
    private void addCodeReferenceIntoMap(String issueReferenceId, String uniformPath,
            Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentOffset, int commentLineNumber) {
        List<RequirementCodeReference> codeReferences = codeReferencesByIssueReferenceId
                .computeIfAbsent(issueReferenceId, key -> new ArrayList<>());
        // Only the first region of the ID in this comment is recorded, even when the ID occurs
        // several times in it.
        codeReferences.add(new RequirementCodeReference(uniformPath, currentCommentEntity.getName(),
                currentCommentEntity.getSubtype(),
                Pair.createPair(commentOffset, regionsByReferenceId.get(issueReferenceId).get(0)), commentLineNumber));
    }

    /**
     * Writes the {@code PairList<String, ArrayList<RequirementCodeReference>>} created by
     * {@link #addCodeReferenceIntoMap} into the {@link RequirementCodeReferenceIndex}
     */
    private void storeCodeReferences() throws StorageException {
        PairList<String, ArrayList<RequirementCodeReference>> issueReferenceIdsWithCodeReferences = new PairList<>();
        for (String issueReferenceId : codeReferencesByIssueReferenceId.keySet()) {
            // The map accumulates over all files in this run, so one requirement ID maps to
            // references from several paths.
            issueReferenceIdsWithCodeReferences.add(issueReferenceId, codeReferencesByIssueReferenceId.get(issueReferenceId));
        }
        Set<String> updatedUniformPaths = new HashSet<>(contentDelta.getAllKeysAsStrings());
        requirementCodeReferenceIndex.setOrMergeValues(issueReferenceIdsWithCodeReferences, (existing, replacement) -> {
            ArrayList<RequirementCodeReference> codeReferences = existing.stream()
                    .filter(reference -> !updatedUniformPaths.contains(reference.getUniformPath()))
                    .collect(Collectors.toCollection(ArrayList::new));
            codeReferences.addAll(replacement);
            return codeReferences;
        });
    }
}
