/*
 * Turns the added or changed report contents of the current step into parsed import infos, stores
 * them per report path in the parsed-report index, and removes the entries of deleted reports.
 * Each report goes through parseReport, which copies the parser's infos, adds aggregated line
 * coverage from test-wise coverage, stamps line coverage with the scheduling commit's timestamp,
 * moves Simulink findings to their corrected paths and sets the partition. Afterwards, or after
 * any throwable, reportStatus appends a QUEUED or FAILED processing step for the scheduling commit
 * to the status index.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.simulink.tracing.SimulinkSourceFileMapper;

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
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.GeneralReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndexBase;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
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
 * Parses external analysis reports and publishes the relevant results to the {@link ParsedReportIndex}.
 */
public class AnalysisReportIntegrator extends AnalysisReportIntegratorBase {

	/** Partition used for import infos from reports when no partition was explicitly set. */
	private static final String DEFAULT_PARTITION = "external-data-imported-from-repository";

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private GeneralReportContentIndex reportContentIndex;

	/**
	 * Keys of the report-content index that were added, changed or deleted; these decide which
	 * reports get parsed or removed.
	 */
	@DeltaSource(GeneralReportContentIndex.class)
	private KeyDelta reportContentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParsedReportIndex parsedReportIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Report contents are fetched before the try block so that the failure path can still record
	 * their partitions and formats.
	 */
	@Override
	public void executeReportIntegration() throws StorageException {
		List<String> changePaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		List<ReportContentIndexBase.ReportContent> reportContents = reportContentIndex.getReportContents(changePaths);

		try {
			PairList<String, ParsedReportIndex.ParsedReport> parsedReportPerPath = new PairList<>();
			// Pairs the i-th path with the i-th content, so the loop relies on getReportContents
			// returning one entry per path in the same order.
			for (int i = 0; i < changePaths.size(); ++i) {
				String path = changePaths.get(i);
				ReportContentIndexBase.ReportContent reportContent = reportContents.get(i);

				// parse existing changed reports
				Optional<ExternalAnalysisImportInfos> infos = parseReport(path, reportContent);
				// A report that failed to parse adds nothing here, so any entry it already has in
				// the parsed-report index is left as it is.
				infos.ifPresent(importInfos -> {
					parsedReportPerPath.add(
							path,
							new ParsedReportIndex.ParsedReport(importInfos, reportContent.connectorId()));
				});
			}

			// remove deleted reports
			if (!reportContentDelta.getDeletedKeys().isEmpty()) {
				parsedReportIndex.removeValues(reportContentDelta.getDeletedKeysAsStrings());
			}

			if (!parsedReportPerPath.isEmpty()) {
				parsedReportIndex.setValues(parsedReportPerPath);
			}

			// Reached only when parsing and storing succeeded, so a null throwable makes the step
			// successful.
			reportStatus(null, reportContents, getSchedulingCommit(), statusIndex);

		} catch (Throwable t) {
			// Records the failure with the throwable's message, then rethrows it so that the step
			// itself still fails.
			reportStatus(t, reportContents, getSchedulingCommit(), statusIndex);
			throw t;
		}

	}

	/** Update the report integration status index */
	static void reportStatus(Throwable e, List<ReportContentIndexBase.ReportContent> reportContents,
			CommitDescriptor commit, ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		// When the commit has no status yet, a fresh info is created for it and then filled in
		// below.
		ExternalAnalysisStatusInfo info = Optional.ofNullable(statusIndex.getStatus(commit))
				.orElse(new ExternalAnalysisStatusInfo(commit, false, 0));
		// An EnumSet keeps each format only once, so ten reports of two formats produce a message
		// naming two formats.
		EnumSet<EReportFormat> formats = EnumSet.noneOf(EReportFormat.class);
		for (ReportContentIndexBase.ReportContent reportContent : reportContents) {
			// Reports without an explicit partition are counted under DEFAULT_PARTITION, the same
			// fallback parseReport uses.
			info.addPartition(reportContent.getPartitionOrElse(DEFAULT_PARTITION));
			formats.add(reportContent.format());
		}

		// With a null throwable the step is QUEUED and successful; otherwise createStepInfo turns
		// it into FAILED with a "Fatal:" message.
		ExternalAnalysisProcessingStepInfo queuedStep = createStepInfo(
				EExternalAnalysisProcessingStatus.QUEUED, e);
		queuedStep.addMessage("Formats: " + StringUtils.concat(formats, ", "));

		info.addProcessingStep(queuedStep);

		statusIndex.updateStatus(info);
	}

	/**
	 * @return {@link ExternalAnalysisImportInfos} if successful, {@link Optional#empty()} otherwise
	 */
	private Optional<ExternalAnalysisImportInfos> parseReport(String path,
			ReportContentIndexBase.ReportContent reportContent) {
		// Also resets the path-lookup rate limit, so each report gets its own budget of logged
		// lookup warnings.
		IReportParser parser = createAndInitParser(reportContent);

		try {

			parser.parse(reportContent.content(), path);
			ExternalAnalysisImportInfos externalAnalysisImportInfos = parser.getInfos();

			ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();

			// clone infos into new list to safely modify inner values
			externalAnalysisImportInfos.getInfos().forEach(result::addInfo);

			// convert testwise line coverage infos to line coverage infos
			convertTestWiseToLineCoverage(externalAnalysisImportInfos, result);

			// set the timestamp of all line coverage infos to the scheduling commit
			for (ExternalAnalysisImportInfoLineCoverage lineCoverageInfo : result.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
				// Runs after the conversion, so line coverage that came from test-wise data gets
				// the scheduling commit's timestamp as well.
				lineCoverageInfo.getData().setTimestamp(getSchedulingCommit().getTimestamp());
			}

			// Must run before partitions are set, because relocation may add new findings infos
			// that also need a partition.
			correctSimulinkLocations(result);

			// set the partition of all infos
			for (ExternalAnalysisImportInfo<?> info : result.getInfos()) {
				String partition = reportContent.getPartitionOrElse(DEFAULT_PARTITION);
				info.setPartition(partition);
			}

			return Optional.of(result);

		} catch (ReportParserException e) {
			// Only ReportParserException is caught here; any other exception reaches the catch in
			// executeReportIntegration and fails the whole step.
			LOGGER.error("Failed parsing " + path + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Convert all testwise line coverage findings in the input to line coverage in the output */
	private static void convertTestWiseToLineCoverage(ExternalAnalysisImportInfos in, ExternalAnalysisImportInfos out) {
		// aggregate all testwise infos first, so that there is a single line coverage info per path
		Map<String, LineCoverageInfo> reportPathToAggregatedLineCoverage = new HashMap<>();
		// Every range-coverage info appends into the shared map, so coverage for one path from
		// several infos ends up in a single LineCoverageInfo.
		for (ExternalAnalysisImportInfoMultiFileRangeCoverage importInfo : in
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			importInfo.appendLineCoverageTo(reportPathToAggregatedLineCoverage);
		}
		for (String backendPath : reportPathToAggregatedLineCoverage.keySet()) {
			out.addInfo(
					new ExternalAnalysisImportInfoLineCoverage(backendPath,
							reportPathToAggregatedLineCoverage.get(backendPath)));
		}
	}

	/**
	 * Replaces Simulink findings' qualified-name locations with locations corrected through the
	 * Simulink model index, and moves findings whose corrected path differs from their info's
	 * path.
	 */
	private void correctSimulinkLocations(ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Do not change findings while we iterate over them, as that will lead to ConcurrentModificationExceptions.
		// Instead, collect them and store them the list.
		Set<DetachedFinding> findingsToRelocate = new IdentityHashSet<>();
		List<ExternalAnalysisImportInfoFindings> importInfoFindings = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings findings : importInfoFindings) {
			for (DetachedFinding finding : findings.getData()) {
				ElementLocation location = finding.getLocation();
				// Only findings on a Simulink model path that also carry a QualifiedNameLocation
				// are corrected; all others are left untouched.
				if (!SimulinkUtils.isSimulinkModelPath(location.getUniformPath())
						|| !(location instanceof QualifiedNameLocation)) {
					continue;
				}
				finding.setLocation(
						SimulinkSourceFileMapper.correctSimulinkLocation(
								(QualifiedNameLocation) location, simulinkModelInfoIndex));
				// Example: a finding stored under model path A whose corrected location points to
				// path B is collected here and later moved into B's findings info.
				if (!findings.getUniformPath().equals(finding.getLocation().getUniformPath())) {
					findingsToRelocate.add(finding);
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

		List<ExternalAnalysisImportInfoFindings> importInfoFindings = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings findings : importInfoFindings) {
			// First removes the collected findings from every findings info, before any of them is
			// added to its new target.
			findings.retainMatching(finding -> !findingsToRelocate.contains(finding));
		}

		// This list was read before any new infos were added, so the map covers only the findings
		// infos that already existed.
		Map<String, ExternalAnalysisImportInfoFindings> infoFindingsByPath = importInfoFindings.stream()
				.collect(Collectors.toMap(
						ExternalAnalysisImportInfo::getUniformPath, Function.identity()));

		for (DetachedFinding finding : findingsToRelocate) {
			String path = finding.getLocation().getUniformPath();
			ExternalAnalysisImportInfoFindings newTargetFindings = infoFindingsByPath.get(path);
			// With no findings info yet for the target path, an empty one is created, added to the
			// infos and put in the map, so later findings for that path join it.
			if (newTargetFindings == null) {
				newTargetFindings = new ExternalAnalysisImportInfoFindings(path, Collections.emptyList());
				externalAnalysisImportInfos.addInfo(newTargetFindings);
				infoFindingsByPath.put(path, newTargetFindings);
			}
			newTargetFindings.addFinding(finding);
		}
	}

	/** Creates a new {@link ExternalAnalysisProcessingStepInfo} with an optional exception. */
	public static ExternalAnalysisProcessingStepInfo createStepInfo(
			EExternalAnalysisProcessingStatus successType, Throwable e) {
		// A null throwable means success; any non-null throwable marks the step as failed.
		boolean success = e == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				getStatus(successType, success), success);

		if (e != null) {
			step.addMessage("Fatal: " + e.getMessage());
		}

		return step;
	}

	private static EExternalAnalysisProcessingStatus getStatus(
			EExternalAnalysisProcessingStatus type, boolean success) {
		// Example: QUEUED with success stays QUEUED, while QUEUED without success becomes FAILED,
		// whatever type was passed.
		if (success) {
			return type;
		}

		return EExternalAnalysisProcessingStatus.FAILED;
	}

}
