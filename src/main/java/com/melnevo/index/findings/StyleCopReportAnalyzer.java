package com.melnevo.index.findings;

import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.XMLReaderBase;
import org.solmerio.engine.dotnet.stylecop.EStyleCopAttribute;
import org.solmerio.engine.dotnet.stylecop.EStyleCopElement;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Reads in a StyleCop report and spawns findings.
 * 
 */
public class StyleCopReportAnalyzer extends FindingReportAnalyzerBase {

	/**
	 * Used to log the SA0 and SA0001 messages, which are never turned into findings.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** All findings seen so far */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/**
	 * The report path prefix. Source paths stored in StyleCop are relative to the source path of the project and thus
	 * only qualified enough to identify a resource when combined with this path prefix.
	 */
	private String reportPathPrefix;

	public StyleCopReportAnalyzer(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/**
	 * Loads the given report and returns all contained findings.
	 * 
	 * @throws SolmeRioException
	 *             if report cannot be read.
	 */
	public ListMap<String, IndexFinding> loadReport(String report, String reportPathPrefix) throws SolmeRioException {
		// Must be set before parsing, because each violation's source is stripped of this prefix.
		this.reportPathPrefix = reportPathPrefix;
		new StyleCopFileReader(report).parse();
		// Findings build up in this instance, so calling loadReport twice returns the findings of
		// both reports.
		return findings;
	}

	/**
	 * Reader for StyleCop's XML report format.
	 */
	private class StyleCopFileReader extends XMLReaderBase<EStyleCopElement, EStyleCopAttribute, SolmeRioException> {

		/** Constructor */
		private StyleCopFileReader(String report) {
			super(report, EStyleCopAttribute.class);
		}

		/** Parses the report and creates findings for it. */
		public void parse() throws SolmeRioException {
			// Parsing must complete before the descendant violation elements can be processed.
			parseAndWrapExceptions();
			createFindings();
		}

		/**
		 * Reads violations and creates findings for them.
		 */
		private void createFindings() throws SolmeRioException {
			processDecendantElements(new ViolationProcessor());
		}

		/** {@inheritDoc} */
		@Override
		protected String getLocation() {
			return "report";
		}

		/**
		 * Processor for violation elements.
		 */
		public class ViolationProcessor implements IXMLElementProcessor<EStyleCopElement, SolmeRioException> {

			/** {@inheritDoc} */
			@Override
			public EStyleCopElement getTargetElement() {
				return EStyleCopElement.Violation;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws SolmeRioException {
				try {
					String ruleName = getNonEmptyStringAttribute(EStyleCopAttribute.Rule);
					String ruleId = getNonEmptyStringAttribute(EStyleCopAttribute.RuleId);
					String message = getText();
					int lineNumber = getIntAttribute(EStyleCopAttribute.LineNumber);
					// SA0 and SA0001 are logged and skipped, never turned into findings; the check
					// ignores case.
					if (ruleId.equalsIgnoreCase("SA0") || ruleId.equalsIgnoreCase("SA0001")) {
						LOGGER.error(message);
					} else {
						String source = getStringAttribute(EStyleCopAttribute.Source);
						// A slash is added to the prefix so the stripped source becomes relative,
						// not starting with "/"; for "/tmp/x" and "/tmp/x/a/B.cs" the result is
						// "a/B.cs".
						source = StringUtils.stripPrefix(source,
								StringUtils.ensureEndsWith(StyleCopReportAnalyzer.this.reportPathPrefix, "/"));
						Optional<String> uniformPath = matchingPathsLookup.lookupBestPath(source);

						// Violations whose source does not match any known path are dropped
						// without a log entry.
						if (uniformPath.isPresent()) {
							addFinding(ruleName, ruleId, uniformPath.get(), message, lineNumber);
						}
					}
				} catch (IOException e) {
					throw new SolmeRioException(e);
				}
			}

			/** Adds a finding. */
			private void addFinding(String ruleName, String ruleId, String uniformPath, String message, int lineNumber) {
				IndexFinding finding;

				if (ruleId.equalsIgnoreCase("SA1633")) {
					// SA1633 findings are placed on the whole file, not on a line.
					finding = new IndexFinding(ruleId, "stylecop", message, new ElementLocation(uniformPath));
				} else {
					// The -1 offsets leave the character positions unset, so only the single
					// reported line marks the region.
					finding = new IndexFinding(ruleId, "stylecop", message,
							new TextRegionLocation(uniformPath, -1, -1, lineNumber, lineNumber));
				}

				finding.setProperty("Rule ID", ruleId);
				finding.setProperty("Rule name", ruleName);

				findings.add(uniformPath, finding);

			}
		}

	}

}
