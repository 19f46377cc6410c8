/*
 * Finds issue ids in source comments using a configurable regular expression and keeps the issue
 * reference index in step with changed files. The execute step compiles the pattern and lets the
 * base class collect references for added or changed files. It then stores them, keeping
 * references of other types or connectors, and finally drops this synchronizer's references for
 * deleted files.
 */
package com.melnevo.index.issue_reference;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Buckets all annotated issue reference ids with the offsets in a file.
 */
public class CodeToIssueReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	/** Parameter id. */
	public static final String ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER = "issue-id-in-comment-pattern";

	/** Parameter. */
	@StepParameter(ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER)
	private String issueIdInCommentPattern;

	/**
	 * Collection must run before storing, because storing reads the list of reference-free paths
	 * that collection fills.
	 */
	@Override
	public void execute() throws StorageException {
		// The pattern needs at least one capturing group; group 1 is taken as the issue id,
		// otherwise the base class assertion fails.
		Pattern issueIdPattern = Pattern.compile(issueIdInCommentPattern);

		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences =
				getUniformPathsIssueReferences(issueIdPattern);

		storeIssueReferences(uniformPathsWithIssueReferences);

		removeValuesFromIssueReferenceIndex();
	}

	@Override
	protected EIssueReferenceType getIssueReferenceType() {
		return EIssueReferenceType.ISSUE;
	}

	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId, String
			uniformPath,
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment comment, List<ShallowEntity>
					entities, List<ShallowEntity> nonPreprocessedEntities) {

		// Entities are ignored here; each matched region is added together with the offset of the
		// comment's first token.
		createIssueReference(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset());
	}

}
