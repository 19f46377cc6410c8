package com.melnevo.index.report.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.util.CSVParserBase;
import org.solmerio.engine.index.util.CsvStringListParser;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the given CSV issues file into a list of Melnevo issues.
 */
public abstract class IssueCsvReportParserBase extends ReportParserBase {

	private static final String DELIMITER = ",";

	/**
	 * The default value used in case the "updated" field in the CSV is empty.
	 */
	public static final long UPDATED_DEFAULT = -1;

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			CSVParserBase.Configuration config = new CSVParserBase.Configuration();
			config.setDelimiterChar(DELIMITER.charAt(0));
			CsvStringListParser parser = new CsvStringListParser(config);
			parser.parseAndWrapExceptions(new StringReader(report));

			List<String> header = parser.getHeader();
			if (!isValidHeader(header)) {
				throw new ReportParserException(
						"CSV has the wrong format. It must have the following fields, in that order:"
								+ " [" + String.join(DELIMITER, getHeaderFormat()) + "]");
			}

			for (List<String> row : parser) {
				addItem(row, header);
			}
		} catch (SolmeRioException | NumberFormatException e) {
			throw new ReportParserException(e);
		}
	}

	private boolean isValidHeader(List<String> header) {
		// This is a prefix check on the joined header, so the ten required fields must come first
		// and in this order, and any further columns are accepted.
		return String.join(DELIMITER, header).startsWith(String.join(DELIMITER, getHeaderFormat()));
	}

	/**
	 * Each sub-class must return a list which represents the expect fields of a header.
	 *
	 * @return The fields expected on each header.
	 */
	protected abstract List<String> getHeaderFormat();

	/**
	 * Processes a new row that was read.
	 *
	 * @param row    The current row.
	 * @param header The names of all of the row's data fields.
	 * @throws ReportParserException When the report parser was not able to process the result.
	 */
	protected abstract void addItem(List<String> row, List<String> header) throws ReportParserException;

	/**
	 * Parses the row to the {@link MelnevoIssue}
	 *
	 * @param row    The current row.
	 * @param header The names of all of the row's data fields.
	 * @throws ReportParserException When the report parser was not able to process the result.
	 */
	protected MelnevoIssue parseIssue(List<String> row, List<String> header) throws ReportParserException {

		// A row shorter than the header format is rejected here, which guarantees that indices 0
		// to 9 exist below.
		if (row.size() < getHeaderFormat().size()) {
			throw new ReportParserException(
					"The row " + row + " from the issue CSV file contains too little entries");
		}
		String id = row.get(0);
		String subject = row.get(1);
		String assignee = row.get(2);
		String author = row.get(3);
		String description = row.get(4);
		long created = Long.parseLong(row.get(5));
		// An empty "updated" cell stays at -1, while an empty "created" cell throws
		// NumberFormatException.
		long updated = UPDATED_DEFAULT;
		if (!StringUtils.isEmpty(row.get(6))) {
			updated = Long.parseLong(row.get(6));
		}
		String status = row.get(7);
		// Any text other than "true", ignoring case, gives false.
		boolean closed = Boolean.parseBoolean(row.get(8));
		String url = row.get(9);

		List<String> additionalFieldNames = new ArrayList<>(
				header.subList(getHeaderFormat().size(), header.size()));
		List<String> additionalFieldValues = new ArrayList<>(row.subList(getHeaderFormat().size(), row.size()));

		// A "parent" extra column is taken out of the additional fields and used as the parent. An
		// empty parent value becomes null, but the column is still removed.
		int indexOfParentField = additionalFieldNames.indexOf("parent");
		String parent = null;
		if (indexOfParentField != -1) {
			// This assumes the row has at least as many extra values as the header has extra
			// names.
			if (!StringUtils.isEmpty(additionalFieldValues.get(indexOfParentField))) {
				parent = additionalFieldValues.get(indexOfParentField);
			}
			additionalFieldNames.remove(indexOfParentField);
			additionalFieldValues.remove(indexOfParentField);
		}

		return new MelnevoIssue(
				new MelnevoIssue.MelnevoIssueId(connectorId, id),
				subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, parent);
	}

}
