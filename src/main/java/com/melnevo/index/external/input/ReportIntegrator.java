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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonar.api.internal.apachecommons.io.FileUtils;

/**
 * Integrates external analysis reports.
 */
class ReportIntegrator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The external analysis session index. */
	private final ExternalAnalysisImportSessionIndex sessionIndex;
	/** A lookup used to match paths to the correct file. */
	private final IMatchingPathsLookup matchingPathsLookup;
	/**
	 * A lookup used to match paths to the correct file. Will match all paths in this index to test files.
	 */
	private final IMatchingPathsLookup testMatchingPathsLookup;
	/** Index for type resolution of source files. */
	private final TypeIndex typeIndex;
	/** The external findings group description index. */
	private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
	/** The content index. */
	private final TokenElementIndex contentIndex;
	/** The binary index. */
	private final BinaryElementIndex binaryElementIndex;
	/**
	 * Used for improving paths in external analysis to make them suitable for Melnevo.
	 */
	private final PathCorrector pathCorrector;

	public ReportIntegrator(
			ExternalAnalysisImportSessionIndex sessionIndex,
			IMatchingPathsLookup matchingPathsLookup,
			IMatchingPathsLookup testMatchingPathsLookup,
			TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
			TokenElementIndex contentIndex,
			BinaryElementIndex binaryElementIndex,
			PathCorrector pathCorrector) {
		this.sessionIndex = sessionIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.testMatchingPathsLookup = testMatchingPathsLookup;
		this.typeIndex = typeIndex;
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.pathCorrector = pathCorrector;
	}

	/**
	 * Processes all reports in the given paths. The report paths are replaced in the given set by the corrected paths
	 * contained in the parsed reports. Returns the import infos of the parsed reports.
	 */
	public List<ExternalAnalysisImportInfos> processReports(
			Set<ImportInfoPath> paths,
			ExternalAnalysisSessionInfo session,
			CommitDescriptor writeCommit,
			ExternalAnalysisReportArchiveIndex reportArchiveIndex,
			long maxReportArchiveIndexSize) throws StorageException {
		// Only raw report paths are taken out of the set; every other path stays in it unchanged.
		Set<ImportInfoPath> reportPaths = CollectionUtils
				.filterToSet(paths, path -> ExternalAnalysisImportInfoReport.isRawReportPath(path.getOriginalPath()));

		// With no report paths, the given set is not changed and the session index is neither read
		// nor written.
		if (reportPaths.isEmpty()) {
			return new ArrayList<>();
		}

		// The report paths are removed before parsing so that the set ends up holding only the
		// corrected paths found inside the reports, not the raw report paths.
		paths.removeAll(reportPaths);

		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex
				.getImportInfos(session, CollectionUtils.map(reportPaths, ImportInfoPath::getOriginalPath));
		List<ExternalAnalysisImportInfos> newImportInfos = new ArrayList<>();
		for (ImportInfoPath reportPath : reportPaths) {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(reportPath.getOriginalPath());
			// Every raw report path is expected to have import infos in the session index; a
			// missing entry fails the assertion instead of being skipped.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + reportPath.getOriginalPath());
			for (ExternalAnalysisImportInfoReport reportInfo : importInfos
					.filterByType(ExternalAnalysisImportInfoReport.class)) {
				// Archiving runs before parsing, so a report that then fails to parse has still
				// been archived.
				archiveReportFiles(reportInfo, writeCommit, reportArchiveIndex, maxReportArchiveIndexSize);
				ExternalAnalysisImportInfos parseResult = parseReport(reportInfo, session);
				newImportInfos.add(parseResult);
				// The paths a report contains are corrected before they go back into the caller's
				// set.
				paths.addAll(pathCorrector.correctPaths(parseResult.getContainedPaths()));
			}
		}

		// All parse results are merged into the session index in one call after the loop, so a
		// parse failure part way through stores none of them.
		sessionIndex.insertAndMergeImportInfos(session, newImportInfos);
		return newImportInfos;
	}

	@SuppressWarnings("deprecation")
	private static void archiveReportFiles(ExternalAnalysisImportInfoReport reportInfo, CommitDescriptor writeCommit,
			ExternalAnalysisReportArchiveIndex reportArchiveIndex, long maxReportArchiveIndexSize)
			throws StorageException {
		// A maximum of zero turns archiving off, and the costly size estimate below is skipped.
		if (maxReportArchiveIndexSize == 0) {
			// archiving is disabled, therefore we don't even need to estimate the index size
			return;
		}

		// this is rather expensive since it requires compression, but we need to estimate the
		// index size in order not to exceed the configured maximum size
		LOGGER.debug("Archiving uploaded reports: {}", reportInfo);
		// The report is first written to a throwaway in-memory index so that its stored
		// (compressed) size can be measured without touching the real archive.
		ExternalAnalysisReportArchiveIndex determineSizeIndex = new ExternalAnalysisReportArchiveIndex(
				new InMemoryStore());
		determineSizeIndex.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData());
		long storeSize = determineSizeIndex.computeStoreSizeBytes();

		// The check is strict: a report whose measured size equals the maximum is not archived.
		// The limit applies to this one report's size, not to the real archive's total.
		if (storeSize < maxReportArchiveIndexSize) {
			reportArchiveIndex.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData());
		} else {
			LOGGER.warn(
					"The reports associated with upload commit {} are too big and will not be archived "
							+ "(maximum allowed size: {}, actual size: {})",
					writeCommit, FileUtils.byteCountToDisplaySize(maxReportArchiveIndexSize),
					FileUtils.byteCountToDisplaySize(storeSize));
		}
	}

	/** Parses the given report with the parser for the report's format. */
	private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo,
			ExternalAnalysisSessionInfo session) throws StorageException {
		IReportParser reportParser = createReportParser(rawReportInfo, session);
		try {
			reportParser.parse(rawReportInfo.getData());
			return reportParser.getInfos();
		} catch (ReportParserException e) {
			// Parser errors are wrapped as StorageException, so callers handle only one checked
			// exception type.
			throw new StorageException("Could not parse report", e);
		}
	}

	/** Creates a {@link IReportParser} according to the report format. */
	private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo,
			ExternalAnalysisSessionInfo session) {
		// The format name is matched ignoring case, for example "jacoco" and "JACOCO" give the
		// same constant.
		EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class,
				importInfo.getReportFormat());
		IReportParser reportParser = ReportParserFactory.createParser(reportFormat);
		reportParser.init(contentIndex, binaryElementIndex, matchingPathsLookup, testMatchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex, getConnectorId(session));
		String pathPrefix = importInfo.getPathPrefix();
		// A prefix is set only on parsers that support one, and only when it is non-empty;
		// otherwise the parser keeps its own default.
		if (reportParser instanceof IPathPrefixedReportParser && !StringUtils.isEmpty(pathPrefix)) {
			((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
		}
		return reportParser;
	}

	/**
	 * Returns the connector ID for the reports of the given external analysis session, which is the session's
	 * partition.
	 */
	private static String getConnectorId(ExternalAnalysisSessionInfo session) {
		return session.getPartition();
	}
}
