/*
 * Reads PC-lint XML with a SAX handler into one map per message, keyed by child element name with
 * its trimmed text, and collectFindings later turns each map into a file or a line finding for its
 * resolved path. resetState empties that list so messages of an earlier report do not carry over.
 * getInfos rethrows a NumberFormatException raised beneath it as a ReportParserException.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses PC-lint XML output (as written with {@code env-xml.lnt}): each {@code message} has a {@code file},
 * {@code line}, {@code code} (the rule id, which is the findings group) and {@code desc}.
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {

	/** The category of PC-lint findings. */
	private static final String CATEGORY_NAME = "pclint";

	/** The messages read, each as its child elements' texts. */
	private final List<Map<String, String>> messages = new ArrayList<>();

	@Override
	protected void resetState() {
		super.resetState();
		messages.clear();
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new OfflineSaxHandlerBase() {
				private Map<String, String> currentMessage;
				private final StringBuilder text = new StringBuilder();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if ("message".equals(qName)) {
						currentMessage = new HashMap<>();
					}
					// Resetting at every start tag leaves the buffer holding only the text since
					// the most recently opened element, which is what endElement stores for a leaf
					// child.
					text.setLength(0);
				}

				@Override
				public void characters(char[] characters, int start, int length) {
					text.append(characters, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					if ("message".equals(qName)) {
						messages.add(currentMessage);
						currentMessage = null;
					} else if (currentMessage != null) {
						// A child that appears twice in one message overwrites its earlier value;
						// elements outside any message are ignored because currentMessage is null
						// there.
						currentMessage.put(qName, text.toString().trim());
					}
				}
			});
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		try {
			return super.getInfos();
		} catch (NumberFormatException e) {
			throw new ReportParserException("Invalid line number in PC-lint report: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Map<String, String> message : messages) {
			String file = message.get("file");
			// Messages without a file or a code cannot be placed or grouped, so they produce no
			// finding.
			if (file == null || file.isEmpty() || message.get("code") == null) {
				continue;
			}
			Optional<String> uniformPath = resolvePath(file);
			if (uniformPath.isEmpty()) {
				continue;
			}
			String line = message.get("line");
			// A missing, empty or non-positive line, e.g. "0", gives a finding on the whole file;
			// a non-numeric line such as "x" makes parseInt throw a NumberFormatException.
			if (line == null || line.isEmpty() || Integer.parseInt(line) <= 0) {
				addFindingForPath(uniformPath.get(), createFileFinding(uniformPath.get(), message.get("code"),
						CATEGORY_NAME, message.get("desc")));
			} else {
				addFindingForPath(uniformPath.get(), createLineFinding(Integer.parseInt(line), uniformPath.get(),
						message.get("code"), CATEGORY_NAME, message.get("desc")));
			}
		}
	}
}
