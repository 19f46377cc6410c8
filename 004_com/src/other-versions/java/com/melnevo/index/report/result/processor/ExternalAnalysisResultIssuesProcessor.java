package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultIssues;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ExternalAnalysisResultProcessorBase} for external analysis results which are provided in the shape of a
 * .csv file. They contain issues
 */
public class ExternalAnalysisResultIssuesProcessor
		extends ExternalAnalysisResultIssueLikeProcessorBase<MelnevoIssue, ExternalAnalysisResultIssues> {

	/**
	 * Filled by the index framework, which grants write access so the issue-like base class can
	 * update stored issues through getIssueIndex.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;


	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only the single fixed code path "-csv-issues-" is handled here; any other code path,
		// even one naming issues, is ignored by this processor.
		return uniformPath.isCodePath() && uniformPath.toString().equals("-csv-issues-");
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.ISSUES;
	}

	@Override
	public Class<ExternalAnalysisResultIssues> getResultClass() {
		return ExternalAnalysisResultIssues.class;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getIssueIndex() {
		return issueIndex;
	}

	@Override
	protected IIssueHistoryIndex<MelnevoIssue> getIssueHistoryIndex() {
		// The raw cast bridges IssueHistoryIndex to the MelnevoIssue-typed interface; the
		// compiler cannot check the element type here.
		return (IIssueHistoryIndex) issueHistoryIndex;
	}
}
