package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;

/**
 * Parses Go coverage profiles ({@code go test -coverprofile}): a {@code mode:} line, then one line per block,
 * {@code <file>:<startLine>.<startColumn>,<endLine>.<endColumn> <statements> <count>}. The lines of a block with a
 * count of 0 are not covered, else covered; a line covered by one block stays covered.
 */
public class GolangCoverageReportParser extends CoverageReportParserBase {

	/** Matches a block line. */
	private static final Pattern BLOCK_PATTERN = Pattern.compile("^(.+):(\\d+)\\.\\d+,(\\d+)\\.\\d+ (\\d+) (\\d+)$");

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		for (String rawLine : report.split("\r\n|\r|\n")) {
			String line = rawLine.trim();
			// Only blank lines and the mode line are skipped; any other line that is not a block
			// fails the whole report.
			if (line.isEmpty() || line.startsWith("mode:")) {
				continue;
			}
			Matcher matcher = BLOCK_PATTERN.matcher(line);
			if (!matcher.matches()) {
				throw new ReportParserException("Unexpected line in Go coverage profile: " + line);
			}
			ELineCoverage coverage = ELineCoverage.FULLY_COVERED;
			// Only the run count decides; the statement count in group 4 is not used.
			if (Long.parseLong(matcher.group(5)) == 0) {
				coverage = ELineCoverage.NOT_COVERED;
			}
			coverageInfoRetriever.getOrCreateLineCoverageInfo(matcher.group(1)).addRangeCoverage(
					Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), coverage);
		}
	}
}
