/*
 * Collects coverage parsed by a subclass into a CoverageInfoRetriever, maps the report's file
 * paths to uniform paths in Melnevo, and turns line, probe, test execution, execution unit and
 * coverage unit data into import infos. resetState creates the retriever, parseReport hands it to
 * the subclass's parseCoverageReport to fill, and convertToImportInfos reads it back through
 * getPathMapping and the per-kind converters. The optional path prefix from setPathPrefix and the
 * retriever are the state these steps share. resetState has to run before parseReport, since the
 * retriever field is assigned only there.
 */
package com.melnevo.index.report.coverage;

import com.google.common.collect.Lists;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoExecutionUnit;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageUnitContainer;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for coverage parsers that offers utility functionality that is commonly needed (such as
 * {@link #createLineCoverageImportInfos}) and performs the common task of building the map of report path
 * to path in Melnevo.
 */
public abstract class CoverageReportParserBase extends ReportParserBase implements IPathPrefixedReportParser {

	/**
	 * Batch size for tokenElementIndex.getValues() Calls.
	 */
	private static final int MAX_BATCH_TOKEN_ELEMENTS_SIZE = 1000;
	/**
	 * Written by parseCoverageReport and read by getInfos, getPathMapping and the plausibility
	 * check; replaced on every resetState.
	 */
	private CoverageInfoRetriever coverageInfoRetriever;
	/**
	 * When non-null, it is lowercased, given a trailing separator and prepended to each report
	 * path before resolution; null means report paths are resolved as they are.
	 */
	private @Nullable String pathPrefix = null;

	@Override
	protected void resetState() {
		super.resetState();
		// A new retriever drops all coverage from an earlier import; super.resetState runs first
		// so the base class state is cleared as well.
		this.coverageInfoRetriever = createCoverageInfoRetriever();
	}

	/**
	 * Overwrite to instantiate a different coverage info retriever.
	 */
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever();
	}

	@Override
	protected PathMatchingPlausibilityCheck getPlausibilityCheck() {
		// A new check object is built on each call from the current index, retriever and prefix;
		// getPathMapping calls this once per report path.
		return new CoverageReportPathMatchingPlausibilityCheck(
				tokenElementIndex, coverageInfoRetriever, pathPrefix);
	}

	@Override
	public final void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		// The reportPath argument is not used; all parsed data goes into the retriever.
		parseCoverageReport(report, coverageInfoRetriever);
	}

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		ExternalAnalysisImportInfos infos = super.getInfos();
		// The warning depends only on whether the retriever holds any report path at all; it only
		// logs, and the infos are returned unchanged.
		if (coverageInfoRetriever.getAllPaths().isEmpty()) {
			LOGGER.warn(getClass().getSimpleName() + ": " +
					"No coverage data imported. Either the report does not contain any valid coverage "
					+ "(please check report) or the data could not be mapped to the files in Melnevo "
					+ "(please check previous warnings).");
		}
		return infos;
	}

	/**
	 * The actual report parsing, called from {@link #parseReport(String, String)}
	 */
	protected abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Built once and shared by the line, probe and coverage unit converters; test executions
		// and execution units keep their keys without any mapping.
		Map<String, String> pathInMelnevoToPathInReport = getPathMapping(coverageInfoRetriever);

		List<ExternalAnalysisImportInfo<?>> importInfos = createLineCoverageImportInfos(
				coverageInfoRetriever.getAllLineCoverage(), pathInMelnevoToPathInReport);
		importInfos.addAll(createProbeCoverageImportInfos(
				coverageInfoRetriever.getAllProbeCoverage(), pathInMelnevoToPathInReport));
		importInfos.addAll(createTestExecutionImportInfos(
				coverageInfoRetriever.getAllTestwiseCoverage()));
		importInfos.addAll(createExecutionUnitImportInfos(
				coverageInfoRetriever.getAllExecutionUnits()));
		importInfos.addAll(createCoverageUnitImportInfos(
				coverageInfoRetriever.getAllCoverageUnits(), pathInMelnevoToPathInReport));

		// Infos are ordered as line coverage, probe coverage, test executions, execution units,
		// then coverage units.
		return new ExternalAnalysisImportInfos(importInfos);
	}

	private static List<ExternalAnalysisImportInfo<?>> createExecutionUnitImportInfos(
			Map<String, ExecutionUnit> allExecutionUnits) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (Entry<String, ExecutionUnit> executableUnitContainerEntry : allExecutionUnits.entrySet()) {
			String executionUnitUniformPath = executableUnitContainerEntry.getKey();
			ExecutionUnit executionUnitContainer = executableUnitContainerEntry.getValue();

			// The map key is passed on as the uniform path with no lookup in the path mapping.
			importInfos.add(new ExternalAnalysisImportInfoExecutionUnit(executionUnitUniformPath,
					executionUnitContainer));
		}

		return importInfos;
	}

	private List<ExternalAnalysisImportInfo<?>> createLineCoverageImportInfos(
			Map<String, LineCoverageInfo> lineCoverageData,
			Map<String, String> pathInMelnevoToPathInReport) throws StorageException {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

		// Returning early avoids querying the token element index when there is no line coverage.
		if (lineCoverageData.size() == 0) {
			return importInfos;
		}

		// Only Melnevo paths that appear in the mapping are looked up; for example 2500 mapped
		// paths give three getValues calls of 1000, 1000 and 500 paths.
		List<List<String>> uniformPathsInChunks = Lists.partition(
				new ArrayList<>(pathInMelnevoToPathInReport.keySet()),
				MAX_BATCH_TOKEN_ELEMENTS_SIZE);
		for (List<String> uniformPathsInChunk : uniformPathsInChunks) {
			List<TokenElementInfo> tokenElementInfos = tokenElementIndex.getValues(uniformPathsInChunk);
			for (TokenElementInfo tokenElement : tokenElementInfos) {
				String pathInReport = pathInMelnevoToPathInReport.get(tokenElement.getUniformPath());
				// The mapping may hold paths that have only probe or unit coverage, so a missing
				// line coverage entry is skipped rather than treated as an error.
				LineCoverageInfo lineCoverage = lineCoverageData.get(pathInReport);
				if (lineCoverage == null) {
					continue;
				}
				// The hook may change lineCoverage in place, and the changed object is what gets
				// wrapped in the import info.
				adjustCoverageToEntities(tokenElement, lineCoverage);
				importInfos.add(new ExternalAnalysisImportInfoLineCoverage(tokenElement.getUniformPath(),
						lineCoverage));
			}
		}

		return importInfos;
	}

	private static List<ExternalAnalysisImportInfo<?>> createProbeCoverageImportInfos(
			Map<String, ProbeCoverageInfo> probeCoverageData,
			Map<String, String> pathInMelnevoToPathInReport) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

		if (probeCoverageData.size() == 0) {
			return importInfos;
		}

		// Iterating over the mapping rather than the probe data means report paths that resolved
		// to no Melnevo path are left out.
		for (Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
			String pathInMelnevo = paths.getKey();
			String pathInReport = paths.getValue();

			ProbeCoverageInfo probeCoverage = probeCoverageData.get(pathInReport);
			if (probeCoverage != null) {
				importInfos.add(new ExternalAnalysisImportInfoProbeCoverage(pathInMelnevo, probeCoverage));
			}
		}
		return importInfos;
	}

	private static List<ExternalAnalysisImportInfo<?>> createTestExecutionImportInfos(
			Map<String, TestInfoContainer> testwiseCoverageData) {

		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

		for (Entry<String, TestInfoContainer> testwiseCoverageEntry : testwiseCoverageData.entrySet()) {
			TestInfoContainer testInfoContainer = testwiseCoverageEntry.getValue();
			// Containers with no test execution produce no info at all.
			if (testInfoContainer.hasTestExecution()) {
				importInfos.add(new ExternalAnalysisImportInfoTestExecution(testwiseCoverageEntry.getKey(),
						testInfoContainer.getTestExecution(), testInfoContainer.isPartOfPartialReport()));
			}
		}

		return importInfos;
	}

	private static List<ExternalAnalysisImportInfo<?>> createCoverageUnitImportInfos(
			Map<String, CoverageUnitContainer> coverageUnitContainers,
			Map<String, String> pathInMelnevoToPathInReport) {

		// Every mapping is applied to every container, rewriting report paths to Melnevo paths
		// in place before the import infos are built.
		for (CoverageUnitContainer coverageUnitContainer : coverageUnitContainers.values()) {
			for (Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
				String pathInMelnevo = paths.getKey();
				String pathInReport = paths.getValue();
				// changeFilePath changes the retriever's containers in place, so their coverage
				// info refers to Melnevo paths afterwards.
				coverageUnitContainer.getCoverageInfo().changeFilePath(pathInReport, pathInMelnevo);
			}
		}

		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (Entry<String, CoverageUnitContainer> coverageUnitEntry : coverageUnitContainers.entrySet()) {
			CoverageUnitContainer coverageUnitContainer = coverageUnitEntry.getValue();
			// The map key is kept as the unit's name; only the file paths inside its coverage info
			// were rewritten above.
			importInfos.add(new ExternalAnalysisImportInfoMultiFileRangeCoverage(
					coverageUnitEntry.getKey(), coverageUnitContainer.getCoverageInfo(), coverageUnitContainer
					.isPartOfPartialReport()));
		}

		return importInfos;
	}

	private Map<String, String> getPathMapping(CoverageInfoRetriever coverageInfoRetriever) throws StorageException {
		Collection<String> reportPaths = coverageInfoRetriever.getAllPaths();
		Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();

		for (String reportPath : reportPaths) {
			// The prefixed path is used for resolution and comparison, while the unprefixed
			// reportPath is stored, because the retriever's coverage maps are keyed by the raw
			// report path.
			String prefixedReportPath = reportPath;
			if (pathPrefix != null) {
				// For example, prefix "Src" and report path "a/x.c" give "src" plus the separator
				// plus "a/x.c"; ensureEndsWith adds the separator only when the prefix lacks it.
				prefixedReportPath =
						StringUtils.ensureEndsWith(pathPrefix.toLowerCase(), UniformPathUtils.SEPARATOR) + reportPath;
			}
			Optional<String> pathInMelnevoOptional = resolvePath(prefixedReportPath, getPlausibilityCheck());
			// Report paths that resolve to no Melnevo path are dropped here and get no coverage at
			// all.
			if (pathInMelnevoOptional.isEmpty()) {
				continue;
			}

			String pathInMelnevo = pathInMelnevoOptional.get();
			// When several report paths resolve to the same Melnevo path, only one is kept,
			// chosen by isBetterPathMapping.
			if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo)) {
				String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo);
				if (isBetterPathMapping(prefixedReportPath, pathInMelnevo, existingMappedPath)) {
					// The raw report path replaces the existing one, so later lookups in the
					// coverage maps use the winning path.
					pathInMelnevoToPathInReport.put(pathInMelnevo, reportPath);
				}
			} else {
				pathInMelnevoToPathInReport.put(pathInMelnevo, reportPath);
			}
		}
		return pathInMelnevoToPathInReport;
	}

	/**
	 * Selects the better mapping of paths based on the current uniform path in Melnevo.
	 *
	 * @return true if the candidate path matches the current uniform path in Melnevo (parameter pathInMelnevo)
	 * better than the existing mapped path.
	 */
	private static boolean isBetterPathMapping(String lowerCasedReportPath, String pathInMelnevo,
	                                           String existingMappedPath) {
		// Case is ignored. The longer common suffix with the Melnevo path wins; on a tie, the
		// shorter candidate wins. For example, with the Melnevo path "src/a/x.c", the candidate
		// "a/x.c" (suffix length 5) beats the existing "b/x.c" (suffix length 3).
		int existingSuffixLength = StringUtils
				.longestCommonSuffix(existingMappedPath.toLowerCase(), pathInMelnevo.toLowerCase())
				.length();
		// The candidate path is lowercased here as well, so both paths are compared ignoring case.
		int candidateSuffixLength = StringUtils
				.longestCommonSuffix(lowerCasedReportPath.toLowerCase(), pathInMelnevo.toLowerCase())
				.length();
		// Suffix length decides first; the length comparison below only settles ties.
		if (existingSuffixLength != candidateSuffixLength) {
			return candidateSuffixLength > existingSuffixLength;
		}
		return lowerCasedReportPath.length() < existingMappedPath.length();
	}

	/**
	 * Override this if you want to change the coverage info retrieved for a particular TokenElement before it is
	 * added to the result set.
	 */
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// optional feature
	}

	/* package */
	CoverageInfoRetriever getCoverageInfoRetriever() {
		// Package-visible, so code in this package can read the coverage collected so far.
		return coverageInfoRetriever;
	}

	@Override
	public void setPathPrefix(@Nullable String pathPrefix) {
		// Takes effect the next time getPathMapping or getPlausibilityCheck runs; passing null
		// turns prefixing off.
		this.pathPrefix = pathPrefix;
	}

}
