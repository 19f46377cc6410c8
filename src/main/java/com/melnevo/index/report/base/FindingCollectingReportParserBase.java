package com.melnevo.index.report.base;

import com.melnevo.index.report.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/**
 * Base class for report parsers that collect findings per uniform path; the collected findings become one
 * {@link ExternalAnalysisImportInfoFindings} per path.
 */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/** Offset of a location whose offsets are not known. */
	private static final int UNKNOWN_OFFSET = -1;

	/** The findings collected per uniform path, in the order the paths were first seen. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new LinkedHashMap<>();

	/** Forgets the findings of the previous report. */
	@Override
	protected void resetState() {
		// Without this, findings of the previous report would be imported again.
		findingsByPath.clear();
	}

	/**
	 * Makes sure the path is part of the result, even if no finding is added for it (so its earlier findings are
	 * replaced by none).
	 */
	protected void initializeFindingsListForPath(String uniformPath) {
		// Keeps findings already added for the path.
		findingsByPath.computeIfAbsent(uniformPath, path -> new ArrayList<>());
	}

	/** Adds the finding to the findings of the path. */
	protected void addFindingForPath(String uniformPath, DetachedFinding finding) {
		// The first call for a path fixes its place in the result order. Duplicate findings are
		// not filtered.
		findingsByPath.computeIfAbsent(uniformPath, path -> new ArrayList<>()).add(finding);
	}

	/** Returns the location of the line in the file. */
	protected static TextRegionLocation createLineLocation(String uniformPath, int line) {
		return createLineLocation(uniformPath, line, line);
	}

	/** Returns the location of the lines (both inclusive) in the file. */
	protected static TextRegionLocation createLineLocation(String uniformPath, int startLine, int endLine) {
		// Both offsets are unknown, so the location is given by lines only.
		return new TextRegionLocation(uniformPath, UNKNOWN_OFFSET, UNKNOWN_OFFSET, startLine, endLine);
	}

	/**
	 * Creates a finding at the line of the file. The group name is also stored as the finding's rule ID.
	 */
	protected static DetachedFinding createLineFinding(int line, String uniformPath, String groupName,
			String categoryName, String message) {
		return createFindingWithLocation(groupName, groupName, categoryName, message,
				createLineLocation(uniformPath, line));
	}

	/**
	 * Creates a finding about the file as a whole. The group name is also stored as the finding's rule ID.
	 */
	protected static DetachedFinding createFileFinding(String uniformPath, String groupName, String categoryName,
			String message) {
		return createFindingWithLocation(groupName, groupName, categoryName, message,
				new ElementLocation(uniformPath));
	}

	/**
	 * Turns what {@link #parseReport(String, String)} read into findings, via {@link #addFindingForPath(String,
	 * DetachedFinding)}. Called when the import infos are requested, after parsing.
	 */
	protected abstract void collectFindings() throws StorageException;

	/** Returns whether a report without any finding is expected; otherwise such a report is logged as suspicious. */
	protected boolean expectEmptyFindings() {
		return false;
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// collectFindings appends on every call, so the map holds everything collected since the
		// last resetState.
		collectFindings();
		// A path that was only initialized counts as a result, so it suppresses this warning.
		if (findingsByPath.isEmpty() && !expectEmptyFindings()) {
			LOGGER.warn("The report of " + getClass().getSimpleName() + " contained no findings.");
		}
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (Map.Entry<String, List<DetachedFinding>> entry : findingsByPath.entrySet()) {
			// A path with an empty list yields an info that replaces the path's earlier findings
			// with none.
			infos.add(new ExternalAnalysisImportInfoFindings(entry.getKey(), entry.getValue()));
		}
		return new ExternalAnalysisImportInfos(infos);
	}
}
