package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.XMLReaderBase;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Imports SPCop findings.
 */
public class SPCopReportParser extends FindingCollectingReportParserBase {

	/**
	 * Passed as the category name of every SPCop finding, while the rule id takes the group-name
	 * position in createLineFinding.
	 */
	private static final String SPCOP_FINDINGS_KEY = "SPCop";

	/**
	 * Filled through createSpCopFinding while the XML is read. resetState replaces it before each
	 * report.
	 */
	private List<SPCopFinding> spCopFindings = new ArrayList<>();

	@Override
	protected void resetState() {
		spCopFindings = new ArrayList<>();
	}

	@Override
	public void parseReport(String input, @Nullable String reportPath) throws ReportParserException {
		try {
			// The reader is an inner class, so its parsers add findings to this parser's
			// spCopFindings list.
			new SPCopReportReader().loadReport(input);
		} catch (SolmeRioException e) {
			// We wrap the SolmeRioException because our contract doesn't allow throwing
			// anything else than ReportParserException
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectName)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.SPCOP, analysisProfile, projectName);
	}

	/**
	 * Creates a finding in internal data structure.
	 */
	protected void createSpCopFinding(String message, String location, String ruleId, int lineNumber,
			ESpCopSeverity severity) {
		spCopFindings.add(new SPCopFinding(message, location, ruleId, lineNumber, severity));
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (SPCopFinding spCopFinding : spCopFindings) {
			// Unresolvable locations are logged and skipped, so one bad path does not stop the
			// other findings.
			Optional<String> uniformPath = resolvePath(spCopFinding.getLocation());
			if (uniformPath.isEmpty()) {
				LOGGER.warn("The path: " + spCopFinding.getLocation()
						+ " from the SPCop report could not be resolved to a uniform path in Melnevo. SpCop finding could not be created.");
				continue;
			}
			// The built rule id is used as the findings group. Each distinct name, check id,
			// severity and visitor group combination therefore forms its own group.
			DetachedFinding finding =
					createLineFinding(spCopFinding.getLineNumber(), uniformPath.get(), spCopFinding.getRuleId(),
							SPCOP_FINDINGS_KEY, spCopFinding.getMessage());
			// The assessment color comes from the parsed severity enum.
			finding.setAssessment(spCopFinding.getSeverity().getColor());
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/** Reader for SPCop Reports */
	public class SPCopReportReader {

		/** Loads the report from the given string. */
		public void loadReport(String input) throws SolmeRioException {
			new SPCopXMLParser(input).parse();
		}

		/** XML Parser for SPCop Reports */
		private class SPCopXMLParser extends XMLReaderBase<ESPCopElement, ESPCopAttribute, SolmeRioException> {

			/** Create */
			public SPCopXMLParser(String input) {
				super(input, ESPCopAttribute.class);
			}

			/** Parse input. */
			public void parse() throws SolmeRioException {
				// The document is parsed first, with exceptions wrapped, and only then are
				// VisitorGroup elements visited.
				parseAndWrapExceptions();
				processDecendantElements(new VisitorGroupParser());
			}

			/** Parses SPCop Visitor Groups. */
			private class VisitorGroupParser implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {

				/** {@inheritDoc} */
				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.VisitorGroup;
				}

				/** {@inheritDoc} */
				@Override
				public void process() throws SolmeRioException {
					String visitorGroupName = getStringAttribute(ESPCopAttribute.Name);
					// The visitor group name is handed down so each notification's rule id can
					// include it.
					processDecendantElements(new NotificationParser(visitorGroupName));
				}
			}

			/** Parses SPCop Notifications. */
			private class NotificationParser implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {
				private final String visitorGroupName;

				public NotificationParser(String visitorGroupName) {
					this.visitorGroupName = visitorGroupName;
				}

				/** {@inheritDoc} */
				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.Notification;
				}

				/** {@inheritDoc} */
				@Override
				public void process() {
					String location = getChildText(ESPCopElement.HiveLocation);
					String ruleId = buildRuleId();

					// Only notifications whose hive location ends in ".xml", in any letter case,
					// are kept.
					if (!location.toLowerCase().endsWith(".xml")) {
						return;
					}
					// The stored location is the WSP-relative location, not the hive location used
					// for filtering. This is the path that resolvePath receives later.
					location = getChildText(ESPCopElement.WSPRelativeLocation);

					ESpCopSeverity severity = getEnumAttribute(ESPCopAttribute.Severity, ESpCopSeverity.class);
					String message = getChildText(ESPCopElement.Message);
					// Becomes -1 when the line number is missing or not an integer.
					int lineNumber = getChildTextAsInteger(ESPCopElement.LineNumber);

					createSpCopFinding(message, location, ruleId, lineNumber, severity);
				}

				/**
				 * Returns a String like '2010 Layouts Are High Degree of Coupling (SPCL-10000-010) [Error, Layout
				 * Guidelines]'
				 */
				private String buildRuleId() {
					String checkId = getStringAttribute(ESPCopAttribute.CheckID);
					String name = getStringAttribute(ESPCopAttribute.Name);
					String severity = getStringAttribute(ESPCopAttribute.Severity);
					// Uses the raw severity attribute text, while process parses the same
					// attribute into ESpCopSeverity.
					return name + " (" + checkId + ") [" + severity + ", " + visitorGroupName + "]";
				}

				private int getChildTextAsInteger(ESPCopElement element) {
					String text = getChildText(element);
					if (text != null) {
						try {
							return Integer.parseInt(text);
						} catch (NumberFormatException e) {
							// Invalid numbers are only logged, and parsing of the notification
							// continues.
							ReportParserBase.LOGGER.warn("Invalid integer value: " + text);
						}
					}
					// -1 marks a missing or unparsable line number.
					return -1;
				}
			}

			/** {@inheritDoc} */
			@Override
			protected String getLocation() {
				return "SPCop report";
			}

		}
	}

	/** Internal structure for parsed SPCop findings. */
	private class SPCopFinding {

		/** The description of the finding. */
		private final String message;

		/** The file location of the finding */
		private final String location;

		/** The short in-file location specifier for this finding */
		private final String ruleId;

		/** The number of the line, where the problem occurred. */
		private final int lineNumber;

		/** The severity of the finding */
		private final ESpCopSeverity severity;

		/** Creates a new SPCop Finding */
		public SPCopFinding(String message, String location, String ruleId, int lineNumber,
				ESpCopSeverity severity) {
			this.message = message;
			this.location = location;
			this.ruleId = ruleId;
			this.lineNumber = lineNumber;
			this.severity = severity;
		}

		/** Return the severity of the finding */
		public ESpCopSeverity getSeverity() {
			return severity;
		}

		/** Return the number of the line, where the problem occurred. */
		public int getLineNumber() {
			return lineNumber;
		}

		/** Return the file location of the finding */
		public String getLocation() {
			return location;
		}

		/** Return the short in-file location specifier for this finding */
		public String getRuleId() {
			return ruleId;
		}

		/** Return the description of the finding. */
		public String getMessage() {
			return message;
		}
	}
}
