package com.melnevo.index.findings.tslint;

import com.melnevo.index.findings.FindingReportAnalyzerBase;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a TSLint Checkstyle report.
 */
public class TSLintReportReader extends FindingReportAnalyzerBase {

	/** List of all findings from one TSLint execution. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Basic Constructor. */
	public TSLintReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/**
	 * Parses the given report and stores the findings in {@link #findings}.
	 */
	public ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		// A null or empty report yields the still empty findings map without parsing.
		if (StringUtils.isEmpty(report)) {
			// The same map instance is returned on every call, so parsing twice with one reader
			// accumulates findings.
			return findings;
		}

		try {
			XMLUtils.parseSAX(report, new TSLintDocumentHandler());
		} catch (SAXException | IOException e) {
			throw new SolmeRioException(e);
		}

		return findings;
	}

	/**
	 * This class is basic XML SAX parser that iterates all &lt;file&gt; nodes
	 * and its &lt;error&gt; nodes for one file in the TSLint Checkstyle
	 * report.
	 */
	private class TSLintDocumentHandler extends OfflineSaxHandlerBase {

		/** Current file to be analyzed. */
		private String file;

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "file":
				// Each error element belongs to the most recent file element, so the file must be
				// set before its errors are read.
				file = attributes.getValue("name");
				break;
			case "error":
				// Error case. Read its data and add it to finding list.
				String rule = StringUtils.stripPrefix(attributes.getValue("source"), "failure.tslint.");
				String message = attributes.getValue("message");
				// A missing or non-numeric line attribute throws NumberFormatException and aborts
				// the parse.
				int line = Integer.parseInt(attributes.getValue("line"));

				// Findings for files that do not map to a known uniform path are dropped silently.
				Optional<String> uniformPath = matchingPathsLookup.lookupBestPath(file);
				if (!uniformPath.isPresent()) {
					return;
				}

				findings.add(uniformPath.get(), new IndexFinding(rule, "TSLint", message,
						new TextRegionLocation(uniformPath.get(), -1, -1, line, line)));
				break;
			default:
				break;
			}
		}

	}
}
