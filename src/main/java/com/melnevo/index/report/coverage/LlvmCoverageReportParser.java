package com.melnevo.index.report.coverage;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parser for reports in LLVM coverage JSON format.
 */
public class LlvmCoverageReportParser extends CoverageReportParserBase {

	private static final String LLVM_COVERAGE_TYPE = "llvm.coverage.json.export";

	private enum ELlvmCoverageReportVersion {

		VERSION_2_0_0("2.0.0"),
		VERSION_2_0_1("2.0.1");

		private final String versionString;

		ELlvmCoverageReportVersion(String versionString) {
			this.versionString = versionString;
		}

		public String getVersionString() {
			return versionString;
		}
	}

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			// Only the version and type are read first, so the type and version are checked before
			// the full report structure is mapped.
			LlvmCoverageJsonVersionAndType
					versionAndType =
					JsonUtils.deserializeFromJsonWithNullCheck(report, LlvmCoverageJsonVersionAndType.class);
			ELlvmCoverageReportVersion version = checkTypeAndVersion(versionAndType);

			// Both supported versions share the same report format and are parsed by the same parser.
			switch (version) {
				case VERSION_2_0_0: // Fallthrough
				case VERSION_2_0_1:
					parseVersion2Report(report, retriever);
					break;
				// Reachable only if a constant is added to the enum without a matching case here,
				// since checkTypeAndVersion returns only listed constants.
				default:
					throw new ReportParserException(
							"Unsupported LLVM report format version: " + version.getVersionString()
					);
			}
		} catch (JsonSerializationException e) {
			throw new ReportParserException("Unable to parse LLVM Coverage JSON report", e);
		}
	}

	private static ELlvmCoverageReportVersion checkTypeAndVersion(LlvmCoverageJsonVersionAndType typeAndVersion)
			throws ReportParserException {
		// A missing (null) type also fails this check, because equals is called on the constant.
		if (!LLVM_COVERAGE_TYPE.equals(typeAndVersion.type)) {
			throw new ReportParserException(
					"Unsupported LLVM Coverage Report Type: " + typeAndVersion.type + ". Expected '" + LLVM_COVERAGE_TYPE
							+ "'."
			);
		}

		for (ELlvmCoverageReportVersion version : ELlvmCoverageReportVersion.values()) {
			if (version.getVersionString().equals(typeAndVersion.version)) {
				return version;
			}
		}

		String
				supportedVersions =
				Arrays.stream(ELlvmCoverageReportVersion.values())
						.map(ELlvmCoverageReportVersion::getVersionString)
						.collect(Collectors.joining(", "));
		throw new ReportParserException(
				"Unsupported LLVM Coverage Report Version: " + typeAndVersion.version + ". Supported: "
						+ supportedVersions
		);
	}

	private static void parseVersion2Report(String report, CoverageInfoRetriever retriever)
			throws JsonSerializationException {
		LlvmCoverageJson json = JsonUtils.deserializeFromJsonWithNullCheck(report, LlvmCoverageJson.class);

		for (LlvmCoverageData coverageData : json.data) {
			parseCoverageData(coverageData, retriever);
		}
	}

	private static void parseCoverageData(LlvmCoverageData data, CoverageInfoRetriever retriever) {
		for (LlvmFileCoverage fileCoverage : data.coveragePerFile) {
			LineCoverageInfo coverageInfo = retriever.getOrCreateLineCoverageInfo(fileCoverage.filename);
			parseFileCoverage(fileCoverage, coverageInfo);
		}
	}

	/**
	 * Branches must be parsed first: the lines they touch are collected and then excluded from the
	 * segment pass, so branch-level coverage is never overwritten by segment coverage.
	 */
	private static void parseFileCoverage(LlvmFileCoverage fileCoverage, LineCoverageInfo lineCoverageInfo) {
		// Get line level branch coverage information
		Set<Integer> processedLines = parseBranchCoverageInformation(fileCoverage, lineCoverageInfo);

		// parse segment coverage info without overwriting branch coverage info
		parseSegmentCoverageInfo(fileCoverage, lineCoverageInfo, processedLines);
	}

	private static Set<Integer> parseBranchCoverageInformation(
			LlvmFileCoverage fileCoverage, LineCoverageInfo lineCoverageInfo
	) {
		if (fileCoverage.branches == null) {
			// The caller only reads this set, so an immutable empty set is enough when there are
			// no branches.
			return Collections.emptySet();
		}
		Set<Integer> processedLines = new HashSet<>();
		for (LlvmBranchInformation branch : fileCoverage.branches) {
			for (int line = branch.lineStart; line <= branch.lineEnd; line++) {
				// fully covered only if the branch was taken both ways, not covered if never taken
				ELineCoverage coverage;
				// With true/false counts of 4 and 0 the branch went only one way, so the line is
				// partially covered.
				if (branch.executionCount > 0 && branch.falseExecutionCount > 0) {
					coverage = ELineCoverage.FULLY_COVERED;
				} else if (branch.executionCount == 0 && branch.falseExecutionCount == 0) {
					coverage = ELineCoverage.NOT_COVERED;
				} else {
					coverage = ELineCoverage.PARTIALLY_COVERED;
				}
				processedLines.add(line);
				lineCoverageInfo.addLineCoverage(line, coverage);
			}
		}
		return processedLines;
	}

	private static void parseSegmentCoverageInfo(
			LlvmFileCoverage fileCoverage, LineCoverageInfo lineCoverageInfo, Set<Integer> processedLines
	) {
		// Each segment's extent ends where the next one starts, so the last segment is never
		// evaluated on its own; with zero or one segment nothing is recorded.
		for (int i = 0; i < fileCoverage.segments.size() - 1; ++i) {
			LlvmCoverageSegment currentSegment = fileCoverage.segments.get(i);
			// Segments without a recorded count are skipped and contribute no line coverage.
			if (!currentSegment.hasCount) {
				continue;
			}
			LlvmCoverageSegment nextSegment = fileCoverage.segments.get(i + 1);
			int startLine = currentSegment.line;
			int endLine = nextSegment.line;
			// A segment that resumes an earlier count and ends on the same line adds no line of
			// its own.
			if (!currentSegment.isRegionEntry && startLine == endLine) {
				continue;
			}
			if (!currentSegment.isRegionEntry && startLine < endLine) {
				// If block does not begin on first character of a new line, line count is wrong for first line
				startLine++;
			}
			IntStream segmentLines;
			if (nextSegment.col == 1) {
				// segment ends at the beginning of a new line - the last line is therefore the line before the current
				segmentLines = IntStream.range(startLine, endLine);
			} else {
				segmentLines = IntStream.rangeClosed(startLine, endLine);
			}
			ELineCoverage howCovered = ELineCoverage.FULLY_COVERED;
			// Segments yield only full or no coverage: any positive count is fully covered, zero
			// is not covered.
			if (currentSegment.count < 1) {
				howCovered = ELineCoverage.NOT_COVERED;
			}
			lineCoverageInfo.addLineCoverage(
					segmentLines
							.filter(line -> !processedLines.contains(line)),
					howCovered
			);
		}
	}

	/**
	 * Holds only the fields needed to pick a parser before the full report is mapped.
	 */
	private static class LlvmCoverageJsonVersionAndType {

		private String version;
		private String type;
	}

	private static class LlvmCoverageJson {

		private List<LlvmCoverageData> data;
	}

	private static class LlvmCoverageData {

		@JsonProperty("files")
		private List<LlvmFileCoverage> coveragePerFile;
	}

	private static class LlvmFileCoverage {

		private String filename;

		/**
		 * Starts empty, so a file entry without this key yields no segments.
		 */
		private final List<LlvmCoverageSegment> segments = new ArrayList<>();

		private final List<LlvmBranchInformation> branches = new ArrayList<>();
	}

	/**
	 * <ul>
	 *     <li>Line: The line where this segment begins.</li>
	 *     <li>Column: The column where this segment begins.</li>
	 *     <li>Count: The execution count, or zero if no count was recorded.</li>
	 *     <li>HasCount: When false, the segment was uninstrumented or skipped.</li>
	 *     <li>IsRegionEntry: Whether this enters a new region or returns to a previous count.</li>
	 *     <li>IsGapRegion: Whether this enters a gap region.</li>
	 * </ul>
	 */
	@JsonFormat(shape = JsonFormat.Shape.ARRAY)
	private static class LlvmCoverageSegment {

		/**
		 * Array shape binds each JSON array element to a field by position, in declaration order,
		 * so reordering these fields changes which value lands where.
		 */
		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int line;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int col;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private long count;

		@JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
		private boolean hasCount;

		@JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
		private boolean isRegionEntry;

		@JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
		private boolean isGapRegion;
	}

	/**
	 * <ul>
	 *     <li>LineStart: The line number where this branch begins.</li>
	 *     <li>ColumnStart: The column where this branch begins.</li>
	 *     <li>LineEnd: The line number where this branch ends.</li>
	 *     <li>ColumnEnd: The column where this branch ends.</li>
	 *     <li>ExecutionCount: The number of times this branch was executed.</li>
	 *     <li>FalseExecutionCount: The number of times this branch evaluated to false.</li>
	 *     <li>FileID: The file identifier of where this branch was located.</li>
	 *     <li>ExpandedFileID: The file identifier of where this branch was expanded into. {@code -1} for no expansion.</li>
	 *     <li>Kind: The type of branch this represents.</li>
	 * </ul>
	 */
	@JsonFormat(shape = JsonFormat.Shape.ARRAY)
	private static class LlvmBranchInformation {

		/**
		 * Array shape binds elements by position in declaration order; these fields must keep the
		 * order of the branch array entries.
		 */
		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int lineStart;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int columnStart;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int lineEnd;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int columnEnd;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private long executionCount;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private long falseExecutionCount;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int fileId;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int expandedFileId;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int kind;
	}
}
