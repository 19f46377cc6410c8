package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses LCOV tracefiles: {@code SF:<path>} starts a file, {@code DA:<line>,<count>} gives the runs of a line and
 * {@code BRDA:<line>,<block>,<branch>,<taken>} the branches; a line that ran but has a branch not taken is partially
 * covered. {@code end_of_record} ends a file.
 */
public class LcovReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			parseRecords(report, coverageInfoRetriever);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			throw new ReportParserException("Could not parse LCOV report: " + e.getMessage(), e);
		}
	}

	/** Reads the records of the tracefile into the retriever. */
	private static void parseRecords(String report, CoverageInfoRetriever coverageInfoRetriever) {
		LineCoverageInfo currentCoverage = null;
		// Both maps hold one record's data and are written out and emptied only at end_of_record.
		Map<Integer, Boolean> lineHasUntakenBranch = new HashMap<>();
		Map<Integer, Long> lineCounts = new HashMap<>();
		for (String rawLine : report.split("\r\n|\r|\n")) {
			String line = rawLine.trim();
			if (line.startsWith("SF:")) {
				currentCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(line.substring(3).trim());
			} else if (line.startsWith("DA:") && currentCoverage != null) {
				String[] parts = line.substring(3).split(",");
				// Repeated DA entries for a line add up: DA:5,0 and DA:5,3 give 3.
				lineCounts.merge(Integer.parseInt(parts[0].trim()), parseCount(parts[1]), Long::sum);
			} else if (line.startsWith("BRDA:") && currentCoverage != null) {
				String[] parts = line.substring(5).split(",");
				boolean taken = parseCount(parts[3]) > 0;
				// Combined with logical or, so one untaken branch marks the line for good.
				lineHasUntakenBranch.merge(Integer.parseInt(parts[0].trim()), !taken, Boolean::logicalOr);
			} else if (line.equals("end_of_record") && currentCoverage != null) {
				// Lines with BRDA entries but no DA entry are not reported.
				for (Map.Entry<Integer, Long> entry : lineCounts.entrySet()) {
					currentCoverage.addLineCoverage(entry.getKey(), getCoverage(entry.getValue(),
							lineHasUntakenBranch.getOrDefault(entry.getKey(), false)));
				}
				lineCounts.clear();
				lineHasUntakenBranch.clear();
				currentCoverage = null;
			}
		}
	}

	/**
	 * A count of 0 wins over branch data, so an unrun line is never partially covered.
	 */
	private static ELineCoverage getCoverage(long count, boolean hasUntakenBranch) {
		if (count == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		if (hasUntakenBranch) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}

	/** Returns the count ("-" for branches that were never reached counts as 0). */
	private static long parseCount(String count) {
		String trimmed = count.trim();
		if (trimmed.equals("-")) {
			return 0;
		}
		// Decimal or exponent counts are accepted and truncated. For example, "2.9" gives 2 and
		// "1e3" gives 1000.
		return (long) Double.parseDouble(trimmed);
	}
}
