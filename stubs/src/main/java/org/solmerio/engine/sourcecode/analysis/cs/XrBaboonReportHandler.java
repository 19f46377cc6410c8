// Stand-in for the host engine's org.solmerio.engine.sourcecode.analysis.cs.XrBaboonReportHandler (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.analysis.cs;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads XR.Baboon coverage reports (NCover-style XML): each sequence point ({@code seqpnt}) gives its
 * {@code document}, lines ({@code line} to {@code endline}) and {@code visitcount}; excluded points are skipped.
 */
public class XrBaboonReportHandler extends OfflineSaxHandlerBase {

	/** Receives the line coverage. */
	private final CoverageInfoRetriever retriever;

	/** Creates the handler writing into the retriever. */
	public XrBaboonReportHandler(CoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** Reads the report. */
	public void handleReport(String report) {
		try {
			XMLUtils.parseSAX(report, this);
		} catch (SAXException | IOException e) {
			throw new IllegalArgumentException("Could not read XR.Baboon report: " + e.getMessage(), e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (!"seqpnt".equals(qName) || "true".equalsIgnoreCase(attributes.getValue("excluded"))) {
			return;
		}
		int line = Integer.parseInt(attributes.getValue("line"));
		String endLine = attributes.getValue("endline");
		ELineCoverage coverage = ELineCoverage.NOT_COVERED;
		if (Long.parseLong(attributes.getValue("visitcount")) > 0) {
			coverage = ELineCoverage.FULLY_COVERED;
		}
		retriever.getOrCreateLineCoverageInfo(attributes.getValue("document")).addRangeCoverage(line,
				endLine == null ? line : Integer.parseInt(endLine), coverage);
	}
}
