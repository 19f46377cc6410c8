package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses Parasoft C/C++test XML reports: each coding standard violation ({@code StdViol}, also flow analysis
 * {@code FlowViol}) has a {@code rule} (the findings group), a message {@code msg}, a line {@code ln} and the file
 * {@code locFile}.
 */
public class ParasoftCppTestReportParser extends FindingCollectingReportParserBase {

	/** The category of Parasoft C/C++test findings. */
	private static final String CATEGORY_NAME = "Parasoft C/C++test";

	/** The violations read: file, line, rule and message. */
	private final List<String[]> violations = new ArrayList<>();

	@Override
	protected void resetState() {
		// The final list is cleared in place after the base state resets.
		super.resetState();
		violations.clear();
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new OfflineSaxHandlerBase() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Violations without a rule attribute are dropped here, so every stored entry
					// has a findings group.
					if (("StdViol".equals(qName) || "FlowViol".equals(qName)) && attributes.getValue("rule") != null) {
						// The order is fixed: 0 file, 1 line, 2 rule, 3 message. collectFindings
						// reads the entries by these indexes.
						violations.add(new String[] { attributes.getValue("locFile"), attributes.getValue("ln"),
								attributes.getValue("rule"), attributes.getValue("msg") });
					}
				}
			});
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (String[] violation : violations) {
			if (violation[0] == null) {
				continue;
			}
			Optional<String> uniformPath = resolvePath(violation[0]);
			if (uniformPath.isEmpty()) {
				continue;
			}
			// A missing or non-positive ln gives a file finding. An empty or non-numeric ln makes
			// parseInt throw NumberFormatException.
			if (violation[1] == null || Integer.parseInt(violation[1]) <= 0) {
				addFindingForPath(uniformPath.get(),
						createFileFinding(uniformPath.get(), violation[2], CATEGORY_NAME, violation[3]));
			} else {
				addFindingForPath(uniformPath.get(), createLineFinding(Integer.parseInt(violation[1]),
						uniformPath.get(), violation[2], CATEGORY_NAME, violation[3]));
			}
		}
	}
}
