package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses FindBugs/SpotBugs XML reports: each {@code BugInstance} becomes a finding at its first {@code SourceLine}
 * directly below it (by {@code sourcepath}, {@code start} and {@code end}), in the findings group of its short
 * description ({@code ShortMessage}, else the one FindBugs gives its {@code type}), with its {@code type} as rule ID
 * and its {@code LongMessage} (else the short description FindBugs gives its {@code type}) as message.
 */
public class FindbugsReportParser extends FindingCollectingReportParserBase {

	/** The category of FindBugs findings. */
	private static final String CATEGORY_NAME = "FindBugs";

	/** The bugs read: source path, start line, end line, group, message and type. */
	private final List<String[]> bugs = new ArrayList<>();

	@Override
	protected void resetState() {
		super.resetState();
		bugs.clear();
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			FindbugsMessageManager messageManager = FindbugsMessageManager.getInstance();
			XMLUtils.parseSAX(report, new OfflineSaxHandlerBase() {
				// Holds sourcepath, start, end, group, message and type while inside a
				// BugInstance, and is null outside one.
				private String[] currentBug;
				// Depth is 0 at the BugInstance itself and 1 for its direct children; lines and
				// messages nested deeper are ignored.
				private int depth;
				private final StringBuilder text = new StringBuilder();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					if ("BugInstance".equals(qName)) {
						String type = attributes.getValue("type");
						if (type == null) {
							throw new SAXException("BugInstance without type in FindBugs report");
						}
						String shortDescription = messageManager.getShortDescription(type);
						// Group and message both start as the short description for the type until
						// a ShortMessage or LongMessage replaces them.
						currentBug = new String[] { null, null, null, shortDescription, shortDescription, type };
						depth = 0;
					} else if (currentBug != null) {
						depth++;
						// Only a direct-child SourceLine counts. If the first one has no
						// sourcepath, a later direct-child SourceLine can still fill the slots.
						if (depth == 1 && "SourceLine".equals(qName) && currentBug[0] == null) {
							currentBug[0] = attributes.getValue("sourcepath");
							currentBug[1] = attributes.getValue("start");
							currentBug[2] = attributes.getValue("end");
						}
					}
					// The text buffer restarts at every opening tag, so at a closing tag it holds
					// only the text since the last element opened.
					text.setLength(0);
				}

				@Override
				public void characters(char[] characters, int start, int length) {
					text.append(characters, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					// Elements outside any BugInstance are ignored.
					if (currentBug == null) {
						return;
					}
					if ("BugInstance".equals(qName)) {
						bugs.add(currentBug);
						currentBug = null;
						return;
					}
					if (depth == 1 && "ShortMessage".equals(qName)) {
						currentBug[3] = text.toString().trim();
					} else if (depth == 1 && "LongMessage".equals(qName)) {
						currentBug[4] = text.toString().trim();
					}
					// Undoes the increment made when this child element opened, so depth stays
					// paired with the nesting.
					depth--;
				}
			});
		} catch (SAXException | IOException | SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		try {
			return super.getInfos();
		} catch (NumberFormatException e) {
			throw new ReportParserException("Invalid line number in FindBugs report: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (String[] bug : bugs) {
			// A bug whose SourceLine has no sourcepath gives no finding.
			if (bug[0] == null) {
				continue;
			}
			Optional<String> uniformPath = resolvePath(bug[0]);
			if (uniformPath.isEmpty()) {
				continue;
			}
			// Without a start line, the finding covers the whole file.
			if (bug[1] == null) {
				addFindingForPath(uniformPath.get(), createFindingWithLocation(bug[5], bug[3], CATEGORY_NAME, bug[4],
						new ElementLocation(uniformPath.get())));
				continue;
			}
			int startLine = Integer.parseInt(bug[1]);
			// A missing end line makes it a single-line finding.
			int endLine = bug[2] == null ? startLine : Integer.parseInt(bug[2]);
			addFindingForPath(uniformPath.get(), createFindingWithLocation(bug[5], bug[3], CATEGORY_NAME, bug[4],
					createLineLocation(uniformPath.get(), startLine, endLine)));
		}
	}
}
