/*
 * Turns a jQAssistant XML report into findings while parsing: the report is deserialized into
 * JQAssistantReport, each failing or warning element is mapped to its group and message prefix,
 * and one finding per source location is added under that location's uniform path. Because nothing
 * is buffered, collectFindings and resetState have no work.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.text.MessageFormat;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;

/**
 * Parses the report in the form of an xml file produced by jQAssistant and converts it into two types of findings:
 * <ul>
 * <li>Identified warnings become "jQAssistant Warning" findings</li>
 * <li>Identified failures become "jQAssistant Failure" findings</li>
 * </ul>
 */
public class JQAssistantReportParser extends FindingCollectingReportParserBase {

	/**
	 * Every finding from this parser shares this name, while the warning and failure group names
	 * below tell the two kinds apart.
	 */
	public static final String JQASSISTANT_GROUP_NAME = "Architecture Guidelines";
	private static final String WARNING_FINDING_MESSAGE = "jQAssistant Warning";
	private static final String WARNING_GROUP_NAME = "jqassistant.warning";
	private static final String FAILURE_FINDING_MESSAGE = "jQAssistant Failure";
	private static final String FAILURE_GROUP_NAME = "jqassistant.failure";
	private static final String CONSTRAINT_ID_FINDING_PROPERTY = "jQAssistant Constraint ID";

	@Override
	protected void collectFindings() throws StorageException {
		// all findings are added while parsing the report, so nothing to do here
	}

	@Override
	protected void resetState() {
		// nothing to do here as collectFindings() ignores state
	}

	@Override
	protected void parseReport(String report, String reportPath) throws ReportParserException {
		try {
			// XML that cannot be read into the report model is rethrown as a parser error.
			processReport(XmlSerializationUtils.deserializeFromXML(report, JQAssistantReport.class));
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	private void processReport(JQAssistantReport report) {
		for (JQAssistantReport.Element element : report.getElements()) {
			// Failure is checked first, so each element yields findings of exactly one kind.
			if (element.isFailure()) {
				addFindings(element, FAILURE_GROUP_NAME, FAILURE_FINDING_MESSAGE);
			} else if (element.isWarning()) {
				addFindings(element, WARNING_GROUP_NAME, WARNING_FINDING_MESSAGE);
			}
		}
	}

	private void addFindings(JQAssistantReport.Element element, String group, String message) {
		// For example, a failing element with the description "Cycles found" gives the message
		// "jQAssistant Failure: Cycles found".
		String findingMessage = MessageFormat.format("{0}: {1}", message, element.getDescription());
		for (JQAssistantReport.Source source : element.getLocations()) {
			ElementLocation location = getElementLocationFromSource(source);
			// Sources without a file name have no location and produce no finding.
			if (location == null) {
				continue;
			}
			DetachedFinding finding =
				new DetachedFinding(group, JQASSISTANT_GROUP_NAME, findingMessage, location);
			// The rule id is kept as a property so findings can be traced back to the jQAssistant
			// rule.
			finding.setProperty(CONSTRAINT_ID_FINDING_PROPERTY, element.getId());
			addFindingForPath(location.getUniformPath(), finding);
		}
	}

	private static @Nullable ElementLocation getElementLocationFromSource(JQAssistantReport.Source source) {
		if (source.getFileName() == null) {
			return null;
		}
		if (source.getStartLine() == null || source.getEndLine() == null) {
			// Without both start and end lines, the finding covers the whole file, and the file
			// name is given as both path arguments.
			return new ElementLocation(source.getFileName(), source.getFileName());
		}
		// Both line attributes are parsed as integers into a line-range location.
		return createLineLocation(source.getFileName(), Integer.parseInt(source.getStartLine()),
			Integer.parseInt(source.getEndLine()));
	}
}
