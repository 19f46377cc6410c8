/*
 * Reads a mypy text report line by line into report entries, then turns each entry into a line
 * finding filed under its resolved path. parseReport fills the reportEntries list that
 * collectFindings later walks, and resetState swaps in a fresh empty list. reportEntries starts
 * out null, so resetState has to run before parseReport adds to it. Each finding's group comes
 * from the message manager's mapping of the entry's error code.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.configuration.tools.message.MypyMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Imports findings from mypy analyses.
 */
public class MypyReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private List<MypyReportEntry> reportEntries;

	@Override
	protected void resetState() {
		reportEntries = new ArrayList<>();
	}

	@Override
	protected void collectFindings() throws StorageException {
		MypyMessageManager messageManager = MypyMessageManager.getInstance();
		for (MypyReportEntry mypyReportEntry : reportEntries) {
			Optional<String> uniformPath = resolvePath(mypyReportEntry.path);
			// Entries whose path does not resolve are dropped without a log message, unlike
			// unknown error codes below.
			if (uniformPath.isEmpty()) {
				continue;
			}
			// A null group name means the manager has no mapping for this error code, so the entry
			// is logged and skipped.
			String findingsGroupName = messageManager.getFindingsGroupNameFor(mypyReportEntry.errorCode);
			if (findingsGroupName == null) {
				LOGGER.warn("Unknown mypy error code: {}", mypyReportEntry.errorCode);
				continue;
			}
			DetachedFinding finding = createLineFinding(mypyReportEntry.line, uniformPath.get(), findingsGroupName,
					messageManager.getFindingCategoryName(), mypyReportEntry.message);

			addFindingForPath(uniformPath.get(), finding);
		}
	}

	@Override
	protected void parseReport(String input, @Nullable String reportPath)
			throws ReportParserException {
		// Lines that createFromReportLine does not turn into an entry yield an empty Optional and
		// are skipped without error.
		input.lines()
				.forEach(line -> MypyReportEntry.createFromReportLine(line).ifPresent(reportEntries::add));
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectName)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.MYPY, analysisProfile, projectName);
	}
}
