/*
 * Adapts the issue-like processing base to specification items. It accepts only the code path
 * whose string is exactly "-csv-spec-items-", reports the SPECIFICATION_ITEMS result type, and
 * gives the base class the spec item index and spec item history index to work on.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultSpecItems;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ExternalAnalysisResultProcessorBase} for external analysis results which are provided in the shape of a
 * .csv file. They contain specification items
 */
public class ExternalAnalysisResultSpecItemProcessor
		extends ExternalAnalysisResultIssueLikeProcessorBase<SpecItem, ExternalAnalysisResultSpecItems> {

	/**
	 * Both indices are declared read-write, since the base class receives them as its issue index
	 * and issue history index.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemIndex specItemIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;


	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// The path must be a code path and must also match this exact string; any other path, even
		// another CSV path, is ignored.
		return uniformPath.isCodePath() && uniformPath.toString().equals("-csv-spec-items-");
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.SPECIFICATION_ITEMS;
	}

	@Override
	public Class<ExternalAnalysisResultSpecItems> getResultClass() {
		return ExternalAnalysisResultSpecItems.class;
	}

	@Override
	protected IssueIndexBase<SpecItem> getIssueIndex() {
		return specItemIndex;
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		// SpecItemHistoryIndex already fits the SpecItem-typed history interface, so no cast is
		// needed.
		return specItemHistoryIndex;
	}
}
