/*
 * Handles imported specification item results through the issue-like base class, supplying the
 * result type, the result class, a path filter and the two spec item indices.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultSpecItems;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processor for {@link ExternalAnalysisResultSpecItems}.
 */
public class ExternalAnalysisResultSpecItemProcessor
		extends ExternalAnalysisResultIssueLikeProcessorBase<SpecItem, ExternalAnalysisResultSpecItems> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemIndex specItemIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only a code path whose full string equals this exact constant counts as relevant; any
		// other path, including a test path, is rejected.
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

	/**
	 * These getters hand the base class the injected spec item index and history index; the base
	 * class then reads and writes them in place of issue indices.
	 */
	@Override
	protected IssueIndexBase<SpecItem> getIssueIndex() {
		return specItemIndex;
	}

	@Override
	protected KeyedObjectIndexBase<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

}
