package com.melnevo.index.issue_reference;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the {@link IssueReferenceIndex} based on {@link KeyDelta} of the {@link #tokenElementIndex}.
 */
public class CodeToIssueReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	/** Parameter name for the regular expression used to detect issue references within comments */
	public static final String ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER = "issue-id-in-comment-pattern";
	/**
	 * Field filled from the step parameter; it must hold a valid regular expression, or the
	 * compile in execute throws before any index is touched.
	 */
	@StepParameter(ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER)
	private String issueIdInCommentPattern;

	@Override
	public void execute() throws StorageException {
		Pattern issueIdPattern = Pattern.compile(issueIdInCommentPattern);
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = getUniformPathsIssueReferences
				(issueIdPattern, EIssueReferenceType.ISSUE);
		storeIssueReferences(uniformPathsWithIssueReferences, EIssueReferenceType.ISSUE);
		// Deleted paths are removed after storing, so a path both changed and deleted in one delta
		// is left without issue references.
		removeValuesFromIssueReferenceIndex();
	}

}
