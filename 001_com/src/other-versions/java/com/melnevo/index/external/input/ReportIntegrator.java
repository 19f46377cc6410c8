/*
 * Turns raw external-analysis reports stored in an import session into parsed import infos.
 * processReports selects the caller's paths that are raw reports and loads their infos from the
 * session index. Each report is parsed with a parser chosen by its format and set up with the
 * indexes given at construction. The results are merged back into the session, and in the caller's
 * path set the raw report paths are replaced by the corrected paths of the parsed data, through
 * PathCorrector. A parser failure surfaces as a StorageException.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses and integrates the raw external analysis results.
 */
/* package */ class ReportIntegrator {

	/**
	 * Every field except the session index and the path corrector is passed into each parser's
	 * init call.
	 */
	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final IMatchingPathsLookup matchingPathsLookup;
	private final TypeIndex typeIndex;
	private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
	private final TokenElementIndex contentIndex;
	private final BinaryElementIndex binaryElementIndex;
	private final PathCorrector pathCorrector;

	public ReportIntegrator(ExternalAnalysisImportSessionIndex sessionIndex, IMatchingPathsLookup matchingPathsLookup,
									TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
									TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex, PathCorrector pathCorrector) {
		this.sessionIndex = sessionIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.typeIndex = typeIndex;
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.pathCorrector = pathCorrector;
	}

	/**
	 * Parses all raw reports contained in the import infos of the given paths, stores the resulting infos in the
	 * session and returns them. The raw report paths are removed from the given path set, which is extended by the
	 * corrected paths contained in the newly created infos.
	 */
	public List<ExternalAnalysisImportInfos> processReports(Set<ImportInfoPath> paths, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// Raw reports are recognised by the original path, not by the corrected one.
		Set<ImportInfoPath> reportPaths = CollectionUtils.filterToSet(paths,
				path -> ExternalAnalysisImportInfoReport.isRawReportPath(path.getOriginalPath()));
		// With no raw reports, the caller's set and the session are left untouched and an empty
		// list is returned.
		if (reportPaths.isEmpty()) {
			return new ArrayList<>();
		}

		// Remove the report import info paths since they will be replaced.
		paths.removeAll(reportPaths);

		// Results are keyed by original path, which is why the lookup below uses getOriginalPath.
		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(reportPaths, ImportInfoPath::getOriginalPath));

		List<ExternalAnalysisImportInfos> newImportInfos = new ArrayList<>();
		for (ImportInfoPath reportPath : reportPaths) {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(reportPath.getOriginalPath());
			// Every selected raw report path must have stored infos; a missing entry fails the
			// assertion.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + reportPath.getOriginalPath());

			// One infos container can hold several raw report entries, and each is parsed
			// separately into its own result.
			for (ExternalAnalysisImportInfoReport reportInfo : importInfos.filterByType(ExternalAnalysisImportInfoReport.class)) {
				ExternalAnalysisImportInfos parseResult = parseReport(reportInfo);
				newImportInfos.add(parseResult);

				// Update the path set for the corrected paths
				paths.addAll(pathCorrector.correctPaths(parseResult.getContainedPaths()));
			}
		}

		// Inserting only after every report has parsed means an exception earlier leaves the
		// session without any of this call's results, although the caller's path set has already
		// been modified by then.
		sessionIndex.insertAndMergeImportInfos(session, newImportInfos);
		return newImportInfos;
	}

	/**
	 * Parses the raw report. Returns the resulting infos.
	 */
	private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo)
			throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

		// A single parser instance serves all data strings of this report entry.
		IReportParser reportParser = createReportParser(rawReportInfo);

		for (String report : rawReportInfo.getData()) {
			try {
				reportParser.parse(report);

				infos.addAll(reportParser.getInfos());
			} catch (ReportParserException e) {
				// The first string that fails to parse aborts the whole report, and no partial
				// infos are returned.
				throw new StorageException("Could not parse report", e);
			}
		}

		return infos;
	}

	/** Creates the correct report parser for the given import info. */
	private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo) {
		// The stored format name is matched ignoring case, so "testwise_coverage" resolves to
		// TESTWISE_COVERAGE.
		EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, importInfo.getReportFormat());
		IReportParser reportParser = ReportParserFactory.createParser(reportFormat);
		reportParser.init(contentIndex, binaryElementIndex, matchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex);

		String pathPrefix = importInfo.getPathPrefix();
		// The prefix is applied only when the parser supports prefixes and the prefix is
		// non-empty; otherwise it is silently ignored.
		if (reportParser instanceof IPathPrefixedReportParser && !StringUtils.isEmpty(pathPrefix)) {
			((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
		}

		return reportParser;
	}
}
