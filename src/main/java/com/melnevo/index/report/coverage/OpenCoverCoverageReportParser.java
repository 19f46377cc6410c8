/*
 * Buffers the File, SequencePoint and BranchPoint attributes of a module during SAX parsing and
 * turns them into line coverage only when the Module element closes, because a point's fileid is
 * resolved through the File elements read so far. Branch points are first reduced to a set of
 * file-and-line keys that have an unvisited branch. Each sequence point's line range is then
 * marked using that set, and the buffers are emptied.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses OpenCover XML coverage reports: the {@code File} elements of a module map a {@code uid} to a
 * {@code fullPath}; {@code SequencePoint}s give a visit count ({@code vc}), lines ({@code sl} to {@code el}) and
 * {@code fileid}; a covered line with a {@code BranchPoint} that was not visited is partially covered.
 */
public class OpenCoverCoverageReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new OpenCoverHandler(coverageInfoRetriever));
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException("Could not parse OpenCover report: " + e.getMessage(), e);
		}
	}

	/** Collects the points of a module and adds them when the module ends. */
	private static class OpenCoverHandler extends OfflineSaxHandlerBase {

		private final CoverageInfoRetriever retriever;
		private final Map<String, String> pathsById = new HashMap<>();
		/**
		 * Each sequence point holds fileid, sl, el and vc in that order; each branch point holds
		 * fileid, sl and vc.
		 */
		private final List<String[]> sequencePoints = new ArrayList<>();
		private final List<String[]> branchPoints = new ArrayList<>();

		private OpenCoverHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "File":
				pathsById.put(attributes.getValue("uid"), attributes.getValue("fullPath"));
				break;
			case "SequencePoint":
				sequencePoints.add(new String[] { attributes.getValue("fileid"), attributes.getValue("sl"),
						attributes.getValue("el"), attributes.getValue("vc") });
				break;
			case "BranchPoint":
				branchPoints.add(new String[] { attributes.getValue("fileid"), attributes.getValue("sl"),
						attributes.getValue("vc") });
				break;
			default:
				break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Coverage is only added here, so points that are not followed by a closing Module
			// element are never added.
			if (!"Module".equals(qName)) {
				return;
			}
			Set<String> untakenBranchLines = new HashSet<>();
			for (String[] point : branchPoints) {
				// Keys join the file id and the start line, e.g. fileid 3 and sl 12 give 3:12; a
				// missing vc makes parseLong throw and aborts the parse.
				if (point[1] != null && Long.parseLong(point[2]) == 0) {
					untakenBranchLines.add(point[0] + ":" + point[1]);
				}
			}
			for (String[] point : sequencePoints) {
				LineCoverageInfo coverage = getCoverage(point[0]);
				// Points whose file id has no File element in the buffer, or that have no start
				// line, are dropped.
				if (coverage == null || point[1] == null) {
					continue;
				}
				boolean visited = Long.parseLong(point[3]) > 0;
				int startLine = Integer.parseInt(point[1]);
				int endLine = point[2] == null ? startLine : Integer.parseInt(point[2]);
				for (int line = startLine; line <= endLine; line++) {
					ELineCoverage lineCoverage = ELineCoverage.NOT_COVERED;
					if (visited && untakenBranchLines.contains(point[0] + ":" + line)) {
						lineCoverage = ELineCoverage.PARTIALLY_COVERED;
					} else if (visited) {
						lineCoverage = ELineCoverage.FULLY_COVERED;
					}
					coverage.addLineCoverage(line, lineCoverage);
				}
			}
			// Clearing here stops a later module from resolving its file ids through this module's
			// File elements or reusing its points.
			pathsById.clear();
			sequencePoints.clear();
			branchPoints.clear();
		}

		private LineCoverageInfo getCoverage(String fileId) {
			String path = pathsById.get(fileId);
			if (path == null) {
				return null;
			}
			return retriever.getOrCreateLineCoverageInfo(path);
		}
	}
}
