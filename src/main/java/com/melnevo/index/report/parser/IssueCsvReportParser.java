/*
 * Turns each row of an issue CSV whose header starts with the fixed column list into an issue,
 * using the base class's row parsing, and wraps all collected issues in a single import result
 * keyed by CODE_PATH_KEY and the connector id.
 */
package com.melnevo.index.report.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;

/**
 * Converts the uploaded CSV file into melnevo issues.
 */
public class IssueCsvReportParser extends IssueCsvReportParserBase {

	/**
	 * The uploaded header must begin with exactly these columns, in this order; any further
	 * columns become the issue's additional fields.
	 */
	private static final List<String> HEADER_FORMAT = Arrays
			.asList("id", "subject", "assignee", "author", "description", "created", "updated",
					"status", "closed", "url");

	/**
	 * Used as the code path for the {@link ExternalAnalysisImportInfoIssues}.
	 */
	public static final String CODE_PATH_KEY = "-csv-issues-";

	private List<MelnevoIssue> issues = new ArrayList<>();

	@Override
	protected void resetState() {
		// Each parse starts with an empty list, so issues from an earlier upload are not reported
		// again.
		issues = new ArrayList<>();
	}

	@Override
	protected List<String> getHeaderFormat() {
		return HEADER_FORMAT;
	}

	@Override
	protected void addItem(List<String> row, List<String> header) throws ReportParserException {
		issues.add(parseIssue(row, header));
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		// Every issue parsed so far is returned in one result.
		return new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfoIssues(CODE_PATH_KEY, issues, connectorId));
	}

}
