/*
 * Supplies the indexes and path filter for CSV issue uploads; all extraction and persistence comes
 * from the issue-like base class. That base collects the uploaded issues and connector id in
 * extract. In persist it stores new or changed issues, closes stored issues of the connector that
 * are missing from the upload, and records history entries and the connector's last change time in
 * the indexes returned here.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultIssues;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processor for issues result.
 */
public class ExternalAnalysisResultIssuesProcessor
		extends ExternalAnalysisResultIssueLikeProcessorBase<MelnevoIssue, ExternalAnalysisResultIssues> {

	/** Issue index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** Issue history index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only the single uniform path "-csv-issues-" is accepted, and only if it also counts as a
		// code path.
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

	/**
	 * Both index getters are called by the base class on every persist, so these fields must be
	 * injected before then.
	 */
	@Override
	protected IssueIndexBase<MelnevoIssue> getIssueIndex() {
		return issueIndex;
	}

	@Override
	protected KeyedObjectIndexBase<MelnevoIssue> getIssueHistoryIndex() {
		// Raw cast; the history index is only declared with a type other than
		// KeyedObjectIndexBase<MelnevoIssue>.
		return (KeyedObjectIndexBase) issueHistoryIndex;
	}
}
