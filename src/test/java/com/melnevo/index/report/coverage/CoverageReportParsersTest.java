package com.melnevo.index.report.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Reads the line coverage of small reports of the JSON and XML coverage formats. */
class CoverageReportParsersTest {

	/** An LLVM {@code export} 2.0.1 report: segments give full and no coverage, a branch taken one way partial. */
	@Test
	void llvmExport() throws Exception {
		String report = "{\"data\": [{\"files\": [{\"filename\": \"/src/a.c\", \"segments\": [[1, 12, 1, true, true,"
				+ " false], [3, 2, 0, false, false, false], [4, 5, 0, true, true, false], [5, 2, 0, false, false,"
				+ " false]], \"branches\": [[2, 7, 2, 12, 1, 0, 0, 0, 4]], \"expansions\": [], \"summary\": {}}],"
				+ " \"functions\": [], \"totals\": {}}], \"type\": \"llvm.coverage.json.export\", \"version\":"
				+ " \"2.0.1\"}";
		// The sets are, in order, the fully, partially and not covered lines.
		assertEquals(List.of(Set.of(1, 3), Set.of(2), Set.of(4, 5)),
				coverage(new LlvmCoverageReportParser(), report, "/src/a.c"));
	}

	/** A Trace32 export: the source tag decides, else any covered object code tag makes the line partial. */
	@Test
	void trace32() throws Exception {
		String report = "<?xml version=\"1.0\"?><List.EXPORT t32ver=\"S.2024.01\">"
				+ mixed(3, "ok", "ok") + mixed(4, "never", "ok") + mixed(5, "never", "never") + "</List.EXPORT>";
		assertEquals(List.of(Set.of(3), Set.of(4), Set.of(5)),
				coverage(new LauterbachTrace32CoverageReportParser(), report, "src\\a.c"));
	}

	/** An Istanbul JSON report: a statement run once is covered, one never run is not covered. */
	@Test
	void istanbulJson() throws Exception {
		String report = "{\"/src/a.js\": {\"path\": \"/src/a.js\", \"statementMap\": {"
				+ "\"0\": {\"start\": {\"line\": 1, \"column\": 0}, \"end\": {\"line\": 1, \"column\": 9}},"
				+ " \"1\": {\"start\": {\"line\": 3, \"column\": 2}, \"end\": {\"line\": 4, \"column\": 8}}},"
				+ " \"s\": {\"0\": 1, \"1\": 0}}}";
		assertEquals(List.of(Set.of(1), Set.of(), Set.of(3, 4)),
				coverage(new IstanbulJsonReportParser(), report, "/src/a.js"));
	}

	/** Returns a Trace32 line with its source and object code coverage. */
	private static String mixed(int line, String sourceTag, String objectTag) {
		// The first object code tag is always "never", so only the second decides whether a line
		// with an uncovered source tag counts as partial.
		return "<mixed srcpath=\"src\\a.c\"><hll><line>" + line + "</line><cov>" + sourceTag
				+ "</cov></hll><asm><cov>never</cov></asm><asm><cov>" + objectTag + "</cov></asm></mixed>";
	}

	/** Parses the report and returns the fully, partially and not covered lines of the path. */
	private static List<Set<Integer>> coverage(CoverageReportParserBase parser, String report, String path)
			throws Exception {
		parser.parse(report, null);
		LineCoverageInfo info = parser.getCoverageInfoRetriever().getAllLineCoverage().get(path);
		return List.of(info.getFullyCoveredLines(), info.getPartiallyCoveredLines(), info.getUncoveredLines());
	}
}
