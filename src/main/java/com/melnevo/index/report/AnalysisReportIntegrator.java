package com.melnevo.index.report;

import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.simulink.tracing.SimulinkSourceFileMapper;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Native step for integrating external analysis reports (coverage and findings) into Melnevo.
 * It parses the input reports to Melnevo's internal data structures and stores these in
 * {@link ParsedReportIndex}.
 *
 * It also aggregates coverage and corrects Simulink mappings.
 */
public class AnalysisReportIntegrator extends AnalysisStepBase {

	/** Parameter for usage data integration setting. */
	public static final String INTEGRATE_USAGE_DATA_PARAMETER = "integrate-usage-data";
	/**
	 * Default partition used if there is no partition available.
	 */
	private static final String DEFAULT_PARTITION = "external-data-imported-from-repository";
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportContentIndex reportContentIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ReportContentIndex previousReportContentIndex;

	@DeltaSource(ReportContentIndex.class)
	private KeyDelta reportContentDelta;

	/**
	 * Whether any data for {@link MethodUsageCountIndex} should be integrated.
	 */
	@StepParameter(value = INTEGRATE_USAGE_DATA_PARAMETER, optional = true)
	private boolean integrateUsageData = false;

	/**
	 * Used to find the corresponding file given the absolute path of a coverage report entry.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	private IMatchingPathsLookup matchingPathsLookup;

	/**
	 * Used to find the corresponding test file given the absolute path of a coverage report entry.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;

	private IMatchingPathsLookup testMatchingPathsLookup;

	/**
	 * Used to find (qualified) elements in a particular path.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/**
	 * Passed to the parsers to look up token elements.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex tokenElementIndex;

	/** Passed to the parsers to look up binary elements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/**
	 * Used to map ABAP line coverage to qualified names.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapScovMethodMappingIndex mappingIndex;

	/**
	 * Maps external finding groups to configured groups in the project.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/**
	 * Writes parsed report data.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParsedReportIndex parsedReportIndex;

	/**
	 * Persists method usage data parsed from execution data.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodUsageCountIndex usageCountIndex;

	/**
	 * For correcting Simulink finding locations.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Persist processing status of analysis reports.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@Override
	public void execute() throws StorageException {
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		List<ReportContentIndex.ReportContent> contents = reportContentIndex.getValues(changedPaths);

		matchingPathsLookup = pathLookupIndex.createPreloadedLookup(true);
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup(false);

		try {
			PairList<String, ExternalAnalysisImportInfos> parsedReports = new PairList<>();
			// changedPaths and contents are read by the same index i, so this relies on getValues
			// returning one entry per requested key, in the same order.
			for (int i = 0; i < changedPaths.size(); i++) {
				if (contents.get(i).getFormat() == EReportFormat.COMPILATION_DATABASE) {
					// Compilation databases are not parsed as reports
					continue;
				}
				String reportPath = changedPaths.get(i);
				Optional<ExternalAnalysisImportInfos> optionalImportInfos = parseReport(reportPath, contents.get(i));
				optionalImportInfos.ifPresent(importInfos -> parsedReports.add(reportPath, importInfos));
			}
			// Deletions are applied before the new values are written. A key cannot be both
			// deleted and added or changed in one delta, so the order does not matter for
			// correctness.
			if (!reportContentDelta.getDeletedKeys().isEmpty()) {
				parsedReportIndex.removeValues(reportContentDelta.getDeletedKeysAsStrings());
			}
			if (!parsedReports.isEmpty()) {
				parsedReportIndex.setValues(parsedReports);
			}
			// This is reached only when nothing above threw. A report whose parsing failed with a
			// ReportParserException is only logged and skipped in parseReport, so it still counts
			// as success here.
			reportStatus(null, contents, getSchedulingCommit(), statusIndex);
		} catch (Throwable t) {
			// The failure is recorded in the status index before the exception is rethrown, so a
			// crashed run still leaves a FAILED processing step for the scheduling commit. Because
			// this is a catch of Throwable, errors are recorded too.
			reportStatus(t, contents, getSchedulingCommit(), statusIndex);
			throw t;
		}
	}

	/**
	 * Persists import status information.
	 */
	static void reportStatus(Throwable error, List<ReportContentIndex.ReportContent> contents, CommitDescriptor commit,
			ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		// When no status exists yet for the commit, a fresh one is started. Otherwise this run's
		// partitions and step are appended to the existing status rather than replacing it.
		ExternalAnalysisStatusInfo status = Optional.ofNullable(statusIndex.getStatus(commit))
				.orElse(new ExternalAnalysisStatusInfo(commit, false, 0L));

		// An EnumSet lists each format once, in enum order. For example, three coverage reports
		// and one findings report give just two formats in the message.
		EnumSet<EReportFormat> formats = EnumSet.noneOf(EReportFormat.class);
		for (ReportContentIndex.ReportContent content : contents) {
			// Reports without a partition are grouped under DEFAULT_PARTITION, which is the same
			// fallback parseReport applies to the import infos.
			status.addPartition(content.getPartition().orElse(DEFAULT_PARTITION));
			formats.add(content.getFormat());
		}
		ExternalAnalysisProcessingStepInfo step = createStepInfo(EExternalAnalysisProcessingStatus.QUEUED, error);
		step.addMessage("Formats: " + StringUtils.concat(formats, ", "));
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/**
	 * Returns the converted import infos if parsing was successful
	 */
	private Optional<ExternalAnalysisImportInfos> parseReport(String reportPath,
			ReportContentIndex.ReportContent reportContent) throws StorageException {
		// Each report gets its own parser instance, so state collected while parsing one report
		// never leaks into another.
		IReportParser parser = createAndInitParser(reportContent);
		try {
			parser.parse(reportContent.getContent(), reportPath);
			ExternalAnalysisImportInfos importInfosFromParser = parser.getInfos();
			ExternalAnalysisImportInfos processedImportInfos = new ExternalAnalysisImportInfos();
			// Infos are copied into a fresh container so that the aggregated line coverage can be
			// added without changing the parser's own result.
			importInfosFromParser.getInfos().forEach(processedImportInfos::addInfo);

			// aggregate coverage from testwise coverage import infos
			Map<String, LineCoverageInfo> aggregatedLineCoverageByOriginalPath = new HashMap<>();
			for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : importInfosFromParser
					.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
				// All testwise infos are merged into one map, so a file covered by several tests
				// ends up with a single combined LineCoverageInfo per original path.
				testwiseInfo.appendLineCoverageTo(aggregatedLineCoverageByOriginalPath);
			}
			for (String originalPath : aggregatedLineCoverageByOriginalPath.keySet()) {
				processedImportInfos.addInfo(new ExternalAnalysisImportInfoLineCoverage(originalPath,
						aggregatedLineCoverageByOriginalPath.get(originalPath)));
			}
			// This loop runs after aggregation, so both the parsed line coverage and the
			// aggregated testwise coverage get the commit timestamp.
			for (ExternalAnalysisImportInfoLineCoverage info : processedImportInfos
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
				// Use the timestamp of the scheduling commit for all line coverage
				info.getData().setTimestamp(getSchedulingCommit().getTimestamp());
			}

			// Relocation may add new findings infos. It has to run before partitions are assigned,
			// so those new infos also receive a partition.
			correctSimulinkLocations(processedImportInfos);

			for (ExternalAnalysisImportInfo<?> info : processedImportInfos.getInfos()) {
				String partition = reportContent.getPartition().orElse(DEFAULT_PARTITION);
				info.setPartition(partition);
			}

			return Optional.of(processedImportInfos);
		} catch (ReportParserException e) {
			LOGGER.error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
			return Optional.empty();
		} finally {
			// Usage data is integrated in finally, so it runs even when the main parse failed. A
			// ReportParserException there is caught inside integrateUsageDataIfEnabled, but a
			// StorageException would replace the original result.
			integrateUsageDataIfEnabled(reportPath, parser);
		}
	}

	/**
	 * Corrects the findings locations to map Simulink generated code locations to the correct Simulink model file
	 * locations.
	 */
	private void correctSimulinkLocations(ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Identity semantics are used on purpose: findings with equal content but distinct objects
		// must be kept apart, so only the exact moved instances are removed and re-added.
		Set<DetachedFinding> findingsToRelocate = new IdentityHashSet<>();

		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			for (DetachedFinding finding : findings.getData()) {
				ElementLocation findingLocation = finding.getLocation();
				if (SimulinkUtils.isSimulinkModelPath(findingLocation.getUniformPath())
						&& findingLocation instanceof QualifiedNameLocation) {

					finding.setLocation(SimulinkSourceFileMapper.correctSimulinkLocation(
							(QualifiedNameLocation) findingLocation, simulinkModelInfoIndex));

					// findings that moved to another file are relocated in a second step
					if (!findings.getUniformPath().equals(finding.getLocation().getUniformPath())) {
						findingsToRelocate.add(finding);
					}
				}
			}
		}

		relocateFindings(findingsToRelocate, externalAnalysisImportInfos);
	}

	private static void relocateFindings(Set<DetachedFinding> findingsToRelocate,
			ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		if (findingsToRelocate.isEmpty()) {
			return;
		}

		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);
		// Remove findings that need to be relocated to avoid duplicates.
		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			// Every moved finding is removed from its old info first. Otherwise it would remain
			// there and also appear under its new path.
			findings.retainMatching(finding -> !findingsToRelocate.contains(finding));
		}

		// Collectors.toMap throws on a duplicate key, so this assumes at most one findings info
		// per uniform path.
		Map<String, ExternalAnalysisImportInfoFindings> pathToFindings = findingInfos.stream()
				.collect(Collectors.toMap(ExternalAnalysisImportInfo::getUniformPath, Function.identity()));

		// add findings after all findings to be re-assigned have been removed
		for (DetachedFinding finding : findingsToRelocate) {
			String uniformPath = finding.getLocation().getUniformPath();
			ExternalAnalysisImportInfoFindings infoObject = pathToFindings.get(uniformPath);
			if (infoObject == null) {
				// When the target path has no findings info yet, one is created. It is registered
				// in both the container and the map, so later findings for the same path reuse it.
				infoObject = new ExternalAnalysisImportInfoFindings(uniformPath, Collections.emptyList());
				externalAnalysisImportInfos.addInfo(infoObject);
				pathToFindings.put(uniformPath, infoObject);
			}
			infoObject.addFinding(finding);
		}
	}

	private void integrateUsageDataIfEnabled(String reportPath, IReportParser parser) throws StorageException {
		if (!integrateUsageData || !(parser instanceof IUsageDataProvider)) {
			return;
		}

		try {
			// only the delta to the previous report content is persisted
			ReportContentIndex.ReportContent oldReportContent = previousReportContentIndex.getValue(reportPath);
			PairList<MethodLocation, Long> locationAndDeltas = ((IUsageDataProvider) parser).extractUsageDataDelta(
					Optional.ofNullable(oldReportContent).map(ReportContentIndex.ReportContent::getContent));
			usageCountIndex.addUsageCountDeltas(locationAndDeltas);
		} catch (ReportParserException e) {
			LOGGER.error("Failed parsing old report when persisting usage data for " + reportPath + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Create a file parser for a given file.
	 */
	private IReportParser createAndInitParser(ReportContentIndex.ReportContent content) {
		IReportParser parser = ReportParserFactory.createParser(content.getFormat());
		// The parser must be initialised after execute has created the preloaded lookups. Before
		// that, matchingPathsLookup and testMatchingPathsLookup are null.
		parser.init(tokenElementIndex, binaryElementIndex, matchingPathsLookup, testMatchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex, content.getConnectorId());
		if (parser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) parser).setAbapScovMethodMappingIndex(mappingIndex);
		}
		return parser;
	}

	/**
	 * Creates {@link ExternalAnalysisProcessingStepInfo} as a step with the given status and reports an error message
	 * if one is passed.
	 */
	public static ExternalAnalysisProcessingStepInfo createStepInfo(EExternalAnalysisProcessingStatus successStatus,
			Throwable error) {
		// A null error means success. Any non-null error turns the given status into FAILED and
		// adds its message as a fatal entry.
		boolean processingSuccess = error == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				getStatus(successStatus, processingSuccess), processingSuccess);
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		return step;
	}

	private static EExternalAnalysisProcessingStatus getStatus(EExternalAnalysisProcessingStatus successStatus,
			boolean processingSuccess) {
		if (processingSuccess) {
			return successStatus;
		} else {
			return EExternalAnalysisProcessingStatus.FAILED;
		}
	}

}
