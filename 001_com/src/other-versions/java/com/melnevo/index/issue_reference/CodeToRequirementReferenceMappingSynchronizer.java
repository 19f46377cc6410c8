package com.melnevo.index.issue_reference;

import java.util.ArrayList;
import java.util.HashSet;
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
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the {@link IssueReferenceIndex} based on {@link KeyDelta} of the {@link #tokenElementIndex}.
 */
public class CodeToRequirementReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	/** Parameter name for the regular expression used to detect requirement references within comments */
	public static final String REQUIREMENT_ID_PATTERN_PARAMETER = "requirement-id-pattern";

	/** Regular expression identifying requirement IDs in comments */
	@StepParameter(REQUIREMENT_ID_PATTERN_PARAMETER)
	private String requirementIdPatternParameter;

	/**
	 * Index storing the list of {@link RequirementCodeReference}
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = RequirementCodeReferenceIndex.INDEX_NAME)
	private RequirementCodeReferenceIndex requirementCodeReferenceIndex;

	@Override
	public void execute() throws StorageException {
		Pattern requirementIdPattern = Pattern.compile(requirementIdPatternParameter);
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = getUniformPathsIssueReferences
				(requirementIdPattern, EIssueReferenceType.REQUIREMENT);
		storeIssueReferences(uniformPathsWithIssueReferences, EIssueReferenceType.REQUIREMENT);
		removeValuesFromIssueReferenceIndex();
		// Runs after issue references are stored; the map was filled while collecting them in
		// getUniformPathsIssueReferences.
		storeCodeReferences();
	}

	/** store {@link RequirementCodeReference} for all changed files */
	private void storeCodeReferences() throws StorageException {
		// Keys are requirement ids, one list of code references per id across all changed files.
		PairList<String, ArrayList<RequirementCodeReference>> issueReferenceIdsWithCodeReferences = new PairList<>();

		for (String issueReferenceId : codeReferencesByIssueReferenceId.keySet()) {
			issueReferenceIdsWithCodeReferences
					.add(issueReferenceId, codeReferencesByIssueReferenceId.get(issueReferenceId));
		}

		// The stored list per requirement id keeps the references from files not in this delta;
		// those of the delta's files are replaced by the ones found now.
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
