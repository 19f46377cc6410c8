/*
 * Turns SAP Code Inspector JSON reports into line findings in two phases. parseReport deserializes
 * each report and stores its entries under the report path. collectFindings later maps each stored
 * path to an ABAP file name, resolves it to a uniform path, and adds one finding per entry.
 * Reports whose path does not resolve are skipped. resetState clears the stored entries between
 * runs.
 */
package com.melnevo.index.report.parser;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Report parser for the SAP Code Inspector Json format.
 */
public class CodeInspectorJsonParser extends FindingCollectingReportParserBase {

	/** Data holder storing all kinds of duplicate file names. Maps the Code Inspector path to content. */
	private final PairList<String, List<CodeInspectorData>> entries = new PairList<>();

	/** Pattern to parse out the call sequence from the message. */
	private static final Pattern LONG_MESSAGE_PARSE_PATTERN = Pattern.compile("^(The following sequence .*?): ?(.+)?");

	/** Property key for the call sequence. */
	@VisibleForTesting
	static final String CALL_SEQUENCE_PROPERTY = "call sequence";

	@Override
	protected void resetState() {
		super.resetState();
		entries.clear();
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// The report path is the key for the stored entries and is later turned into the file
			// name, so a report without a path fails here.
			CCSMAssert.isNotNull(reportPath);
			entries.add(reportPath, Arrays.asList(JsonUtils.deserializeFromJson(report, CodeInspectorData[].class)));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Pair<String, List<CodeInspectorData>> entry : entries) {
			String reportFileName = entry.getFirst();
			List<CodeInspectorData> data = entry.getSecond();
			String reportPath = CodeInspectorGitUtils.buildAbapFileName(reportFileName);
			Optional<String> uniformPath = resolvePath(reportPath);
			if (uniformPath.isEmpty()) {
				continue;
			}
			// Registering the path before the loop gives a report with an empty array an empty
			// findings list for its file.
			initializeFindingsListForPath(uniformPath.get());
			for (CodeInspectorData dataEntry : data) {
				addFindingForPath(uniformPath.get(),
						createFinding(uniformPath.get(), dataEntry.getStartLine(),
								dataEntry.getFindingTypeId(), dataEntry.getMessage()));
			}
		}
	}

	@VisibleForTesting
	/* package-private */
	static DetachedFinding createFinding(String uniformPath, int startLine, String findingTypeId, String message) {
		String callSequence = null;
		// For example "The following sequence causes a dump: A -> B" becomes "The following
		// sequence causes a dump. See properties for details." with the call sequence "A -> B".
		// The lazy group stops at the first colon, and a message with nothing after that colon
		// sets no property.
		Matcher matcher = LONG_MESSAGE_PARSE_PATTERN.matcher(message);
		if (matcher.matches()) {
			message = matcher.group(1) + ". See properties for details.";
			callSequence = matcher.group(2);
		}
		DetachedFinding finding = createLineFinding(startLine, uniformPath, findingTypeId,
				"Code Inspector", message);
		if (callSequence != null) {
			finding.setProperty(CALL_SEQUENCE_PROPERTY, callSequence);
		}
		return finding;
	}

	@Override
	protected boolean expectEmptyFindings() {
		return true;
	}
}
