package com.melnevo.index.report.coverage;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * {@link ReportParser} class for parsing an Istanbul JSON report.
 */
public class IstanbulJsonReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String reportString, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// Fails with a ReportParserException when the JSON cannot be read or yields null.
		IstanbulJson report = deserializeReportJson(reportString);
		// Every top-level key other than __metaData is collected into pathData by the any-setter.
		for (PathData pathData : report.pathData.values()) {
			parsePathData(coverageInfoRetriever, pathData);
		}
	}

	/** Deserializes the JSON-formatted Istanbul report */
	public static IstanbulJson deserializeReportJson(String reportString) throws ReportParserException {
		try {
			return JsonUtils.deserializeFromJsonWithNullCheck(reportString, IstanbulJson.class);
		} catch (SolmeRioException e) {
			throw new ReportParserException("Unable to parse Istanbul JSON report", e);
		}
	}

	/**
	 * Parses the {@link PathData} of a single file and stores the resulting {@link LineCoverageInfo} in the supplied
	 * {@link CoverageInfoRetriever}.
	 */
	private static void parsePathData(CoverageInfoRetriever coverageInfoRetriever, PathData pathData)
			throws ReportParserException {
		// Created even when no counter is positive, so the file is still listed with empty
		// coverage.
		LineCoverageInfo lineCoverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(pathData.path);
		if (pathData.statementCounters != null) {
			// Statement counters take priority; function counters are only used when a file has no
			// statement counters.
			pathData.statementCounters.forEach((locationId, count) -> processCoverageCounter(locationId, count,
					lineCoverageInfo, id -> pathData.statementDefinitions.get(id)));
		} else if (pathData.functionCounters != null) {
			pathData.functionCounters.forEach(
					(locationId, count) -> processCoverageCounter(locationId, count, lineCoverageInfo,
							id -> pathData.functionDefinitions.get(id).getTotalLocation()));
		} else {
			// A file with neither counter map fails the whole report, not only that file.
			throw new ReportParserException("Found neither function nor statement coverage in the report");
		}
	}

	private static void processCoverageCounter(String locationId, long count, LineCoverageInfo lineCoverageInfo,
			LocationLookup locationLookup) {
		// Unexecuted code marks its lines as not covered.
		Location location = locationLookup.findLocation(locationId);
		var lineRange = location.getLineRange();
		if (count == 0) {
			lineCoverageInfo.addLineCoverage(lineRange, ELineCoverage.NOT_COVERED);
			return;
		}
		// Every line in the range is marked fully covered; Istanbul branch data is not read.
		lineCoverageInfo.addLineCoverage(lineRange, ELineCoverage.FULLY_COVERED);
	}

	@FunctionalInterface
	private interface LocationLookup {
		Location findLocation(String id);
	}

	/**
	 * The top-level JSON structure. It contains a table for per-path data and a metadata field.
	 */
	public static class IstanbulJson implements IExternalUploadRequestPart {
		/**
		 * Declared both as a named property and as the any-setter target, so per-file entries land
		 * here whatever their key.
		 */
		@JsonProperty("pathData")
		@JsonAnySetter
		public Map<String, PathData> pathData = new HashMap<>();

		@JsonProperty("__metaData")
		public @Nullable IstanbulJsonMetaData metaData;
	}

	public static class IstanbulJsonMetaData {
		@JsonProperty("__programVersion")
		public String programVersion;

		@JsonProperty("__partition")
		public String partition;
	}

	/**
	 * The per file coverage data.
	 */
	public static class PathData {
		/** Path to the file */
		@JsonProperty("path")
		public String path;

		/** Maps the statement id to its location. */
		@JsonProperty("statementMap")
		public @Nullable Map<String, Location> statementDefinitions;

		/** Maps the function id to its {@link FunctionSpec}. */
		@JsonProperty("fnMap")
		public @Nullable Map<String, FunctionSpec> functionDefinitions;

		/** Maps the statement id to its counter. */
		@JsonProperty("s")
		public @Nullable CoverageCounters statementCounters;

		/** Maps the function id to its counter. */
		@JsonProperty("f")
		public @Nullable CoverageCounters functionCounters;
	}

	/**
	 * {@link HashMap} that associates the key (function or statement name) with a counter. A value of 0 indicates that
	 * the code represented by the key has not been executed. A value greater than 0 indicates that the code has been
	 * executed.
	 */
	public static class CoverageCounters extends HashMap<String, Long> {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Represents an Istanbul location, which can be either a range or a single position.
	 */
	public static class Location {
		/** Start location of the node in this file. */
		@JsonProperty("start")
		public Position start;

		/** End location of the node in this file. */
		@JsonProperty("end")
		public Position end;

		/** Calculates the set of lines this location spans over */
		public IntStream getLineRange() {
			// A missing line on either side narrows the range to the known line instead of
			// failing.
			Integer startLine = start.line;
			Integer endLine = end.line;

			// Both are unknown => there are no lines
			if (startLine == null && endLine == null) {
				return IntStream.empty();
			}

			// Start is unknown => only end matters
			if (startLine == null) {
				return IntStream.rangeClosed(endLine, endLine);
			}

			// End is unknown => only start matters
			if (endLine == null) {
				return IntStream.rangeClosed(startLine, startLine);
			}

			// If the end line is before the start line, rangeClosed yields no lines.
			return IntStream.rangeClosed(startLine, endLine);
		}

		@Override
		public String toString() {
			return "Location[" + start.line + ":" + start.column + "-" + end.line + ":" + end.column + "]";
		}
	}

	/**
	 * A position in the instrumented code, consisting of a line, which may be omitted, and a column in that line.
	 */
	public static class Position {
		@JsonProperty("line")
		public @Nullable Integer line;

		@JsonProperty("column")
		public int column;
	}

	/**
	 * The body and declaration locations of a function.
	 */
	public static class FunctionSpec {
		/** The location of the body of the function */
		@JsonProperty("loc")
		private Location bodyLocation;

		/** The location of the function declaration */
		@JsonProperty("decl")
		private Location declarationLocation;

		/**
		 * The location from the start of the declaration to the end of the body.
		 */
		public Location getTotalLocation() {
			Location totalLocation = new Location();
			// Spans from the declaration start to the body end, so the signature lines count as
			// covered too.
			totalLocation.start = declarationLocation.start;
			totalLocation.end = bodyLocation.end;
			return totalLocation;
		}
	}

}
