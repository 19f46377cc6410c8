/*
 * Analysis step that takes the added, changed and deleted keys of the per-path report result index
 * and writes their contents into the findings, line coverage, test, process-artifact, issue and
 * requirement indices. execute sorts the keys into code, process and test paths, handles each
 * group, then handles deletions, registers the touched partitions for the scheduling commit,
 * persists issues and requirements and records a status entry. Comparing each path's current value
 * with its previous-revision value finds partition and path pairs that lost a result type. The
 * change handlers gather these pairs in instance sets and the deletion handlers consume them, so
 * deletions must run after the change handlers. Result types seen along the way are collected in a
 * shared set and written into the status, on failure as well as on success.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestwiseCoverageIntegrator;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoRequirements;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Persists the results of a {@link ReportResultByCodePathIndex} to a number of
 * indices.
 */
public class AnalysisReportPersister extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @see ReportResultByCodePathIndex
	 */
	@DeltaSource(ReportResultByCodePathIndex.class)
	private KeyDelta reportResultByCodePathDelta;

	/**
	 * @see ReportResultByCodePathIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportResultByCodePathIndex reportResultByCodePathIndex;

	/**
	 * @see ReportResultByCodePathIndex
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ReportResultByCodePathIndex previousReportResultByCodePathIndex;

	/**
	 * @see FindingsIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/**
	 * @see FindingsSchemaIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * @see LineCoverageIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageIndex coverageIndex;

	/**
	 * @see IssueIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/**
	 * @see IssueHistoryIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/**
	 * @see RequirementsIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RequirementsIndex requirementsIndex;

	/**
	 * @see RequirementsHistoryIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RequirementsHistoryIndex requirementsHistoryIndex;

	/**
	 * @see TokenElementIndex
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-artifacts")
	private TokenElementIndex processArtifactIndex;

	/**
	 * @see MetricsIndex
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-metrics")
	private MetricsIndex processMetricsIndex;

	/**
	 * @see BasicTokenElementIndex
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "basic-token-elements")
	public BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * @see ExternalResultsPartitionLastUpdateIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/**
	 * @see ExternalAnalysisPartitionIndex
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex partitionIndex;

	/** The index for the test executions of the partition. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/** The index for the test executions paths. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionPathIndex testExecutionPathIndex;

	/** The index for test details. This index contains test details per partition. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestDetailsIndex testDetailsIndex;

	/** Used to store test-wise coverage information. */
	@StepParameterObject
	public TestwiseCoverageIntegrator testwiseCoverageIntegrator = new TestwiseCoverageIntegrator();

	/**
	 * Token elements built by TestExecutionMetricsManager from test executions, keyed by uniform
	 * path; written in handleChangedTestPaths and cleared for deleted test paths.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-executions-content")
	private TokenElementIndex testExecutionContentIndex;

	/** Test execution metrics per partition. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	/**
	 * Per-commit status record; reportStatus appends a processing step and the collected result
	 * types to it.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/** Accumulates the result types for the status report */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** Stores which partition and path combinations had their findings removed */
	private final Set<PartitionAndPath> partitionAndPathsWithFindingsRemoved = new HashSet<>();

	/** Stores which partition and path combinations had their coverage removed */
	private final Set<PartitionAndPath> partitionAndPathsWithCoverageRemoved = new HashSet<>();

	/** Stores which partition and path combinations had their test details removed */
	private final Set<PartitionAndPath> partitionAndPathsWithTestDetailsRemoved = new HashSet<>();

	/** Stores which partition and path combinations had their test executions removed */
	private final Set<PartitionAndPath> partitionAndPathsWithTestExecutionsRemoved = new HashSet<>();

	/**
	 * Order matters: the change handlers fill the removed-pair sets that handleDeletions then
	 * removes from the indices, and partitions are registered only after all data writes have
	 * succeeded.
	 */
	@Override
	public void execute() throws StorageException {
		// The integrator is a step parameter object and does not receive index injection itself,
		// so it is handed the basic token element index before any test coverage is appended or
		// deleted.
		testwiseCoverageIntegrator.setBasicTokenElementIndex(basicTokenElementIndex);

		List<String> changedCodePaths = new ArrayList<>();
		List<String> changedProcessPaths = new ArrayList<>();
		List<String> changedTestPaths = new ArrayList<>();
		// Added and changed keys are sorted into three groups; deleted keys are sorted the same
		// way later in handleDeletions.
		splitPaths(reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(), changedCodePaths, changedProcessPaths,
				changedTestPaths);

		try {
			// The code-path handler returns partitions with a coverage flag, while the process and
			// test handlers return plain partition names.
			Map<String, Boolean> coveragePartitions = handleChangedCodePaths(changedCodePaths);
			Set<String> partitions = new HashSet<>();
			// Example: tests report partition "unit" and code paths report "unit" with coverage;
			// "unit" is dropped from this set at the next step and registered once below with flag
			// true.
			partitions.addAll(handleChangedProcessArtifacts(changedProcessPaths));
			partitions.addAll(handleChangedTestPaths(changedTestPaths));
			// Partitions from the code paths are added separately below, with their coverage flag
			partitions.removeAll(coveragePartitions.keySet());

			// Must follow the three handlers, because their extract methods add the pairs that
			// disappeared from changed paths to the removed sets read here.
			handleDeletions();
			// Partitions seen only in process or test results are registered with the coverage
			// flag false and stamped with the scheduling commit's timestamp as their last update.
			for (String partition : partitions) {
				partitionIndex.addPartition(partition, getSchedulingCommit(), false);
				partitionLastUpdateIndex.setValue(partition, getSchedulingCommit().getTimestamp());
			}
			// Code-path partitions carry the flag computed from line coverage, so a partition with
			// fresh coverage is registered as having coverage.
			for (Map.Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
				partitionIndex.addPartition(partition.getKey(), getSchedulingCommit(), partition.getValue());
				partitionLastUpdateIndex.setValue(partition.getKey(), getSchedulingCommit().getTimestamp());
			}
			// Issues and requirements are read from the report index by their own persisters,
			// independent of the path split above.
			handleChangedIssues();
			// A null error marks the step as processed without failure.
			reportStatus(null);
		} catch (Throwable t) {
			// Any failure, including unchecked ones, is first written into the status. The precise
			// rethrow lets the Throwable pass through the StorageException signature because the
			// try block only throws StorageException or unchecked types.
			reportStatus(t);
			throw t;
		}
	}

	/**
	 * Appends a PROCESSED step, carrying the error if there was one, plus all result types
	 * gathered so far to the scheduling commit's status.
	 */
	private void reportStatus(Throwable error) throws StorageException {
		if (error != null) {
			LOGGER.error(error.toString(), error);
		}
		// With no status stored for the commit, nothing is recorded; an error is still logged
		// above.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(getSchedulingCommit());
		if (status == null) {
			return;
		}
		// A null error yields a step without failure details, and a non-null error is attached to
		// the step.
		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator
				.createStepInfo(EExternalAnalysisProcessingStatus.PROCESSED, error);
		status.addProcessingStep(step);
		// The types set reflects every handler that ran before the call, so a failure part way
		// through reports only the types seen up to that point.
		types.forEach(status::addType);
		statusIndex.updateStatus(status);
	}

	/**
	 * Gathers test details, test executions and test-wise coverage for all changed test paths,
	 * writes each to its index, and returns the partitions they belong to. It has no early return,
	 * so the writes, persist and metrics calculation run even for an empty list.
	 */
	private Set<String> handleChangedTestPaths(List<String> changedTestPaths) throws StorageException {
		// Current and previous values are read in one batch each; the loop pairs the i-th value
		// with the i-th path, relying on one entry per requested key in key order.
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedTestPaths);
		List<ExternalAnalysisImportInfos> previousValues = previousReportResultByCodePathIndex
				.getValues(changedTestPaths);
		Set<String> partitions = new HashSet<>();
		PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartitions = new PairList<>();
		Map<String, PairList<String, TestDetails>> testDetailsByPartition = new HashMap<>();
		Map<String, PairList<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition = new HashMap<>();

		// For each path the previous value is used only to find pairs that have gone away;
		// multi-file range coverage has no removal tracking here.
		for (int i = 0; i < changedTestPaths.size(); i++) {
			String uniformPath = changedTestPaths.get(i);

			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);
			ExternalAnalysisImportInfos previousAnalysisImportInfos = previousValues.get(i);

			extractFromTestDetailInfos(uniformPath, testDetailsByPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
			extractFromTestExecutionInfos(pathsAndTestExecutionsWithPartitions, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
			extractFromMultiFileRangeCoverageInfos(uniformPath, multiFileRangeCoveragesByPartition, analysisImportInfos,
					partitions);
		}

		// Executions of all changed paths are written in a single call after the loop rather than
		// once per path.
		testExecutionIndex.setTestExecutionsForUniformPaths(pathsAndTestExecutionsWithPartitions);
		for (Map.Entry<String, PairList<String, TestDetails>> partitionAndTestDetails : testDetailsByPartition
				.entrySet()) {
			testDetailsIndex.setTestDetails(partitionAndTestDetails.getKey(), getSchedulingCommit(),
					partitionAndTestDetails.getValue());
		}

		// Coverage is appended per partition for the scheduling commit and only written out by the
		// persist call that follows.
		for (Map.Entry<String, PairList<String, MultiFileRangeCoverageInfo>> partitionAndMultiFileRangeCoverage : multiFileRangeCoveragesByPartition
				.entrySet()) {
			testwiseCoverageIntegrator.appendCoverageInfos(getSchedulingCommit(),
					partitionAndMultiFileRangeCoverage.getKey(), partitionAndMultiFileRangeCoverage.getValue());
		}
		// Flushes everything appended to the integrator in the loop above.
		testwiseCoverageIntegrator.persist();

		// The metrics manager receives the same execution list that was just stored, writes the
		// per-partition metrics and returns token elements per test path, which are written to the
		// content index next.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new TestExecutionMetricsManager(
				testExecutionMetricsIndex).calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
						pathsAndTestExecutionsWithPartitions);

		testExecutionContentIndex.setValuesForUniformPaths(testExecutionTokenElementInfos);
		return partitions;
	}

	/**
	 * Collects multi-file range coverage per partition under the report key's path and records the
	 * partition. Each item's timestamp is overwritten with the scheduling commit's timestamp.
	 */
	private void extractFromMultiFileRangeCoverageInfos(String uniformPath,
			Map<String, PairList<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition,
			ExternalAnalysisImportInfos analysisImportInfos, Set<String> partitions) {
		for (ExternalAnalysisImportInfoMultiFileRangeCoverage info : analysisImportInfos
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			// Any coverage item marks the run as containing test-wise coverage.
			types.add(EExternalAnalysisResultType.TESTWISE_COVERAGE);
			String partition = info.getPartition();
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = info.getData();
			// This mutates the data object taken from the import info, so the stored coverage
			// carries the commit timestamp instead of any timestamp it came with.
			multiFileRangeCoverageInfo.setTimestamp(getSchedulingCommit().getTimestamp());
			// Several items for the same partition and path are all added; the pair list keeps
			// duplicates.
			multiFileRangeCoveragesByPartition.computeIfAbsent(partition, x -> new PairList<>()).add(uniformPath,
					multiFileRangeCoverageInfo);
			partitions.add(partition);
		}
	}

	/**
	 * Groups test details by partition under the report key's path. Pairs from the previous
	 * revision that no longer appear are added to the shared test-details removal set.
	 */
	private void extractFromTestDetailInfos(String uniformPath,
			Map<String, PairList<String, TestDetails>> testDetailsByPartition,
			ExternalAnalysisImportInfos analysisImportInfos, ExternalAnalysisImportInfos previousAnalysisImportInfos,
			Set<String> partitions) {
		// Starts from every partition and path pair the previous revision held for this type; each
		// pair still present is struck off below, leaving only the vanished ones.
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(previousAnalysisImportInfos,
				ExternalAnalysisImportInfoTestDetails.class);

		for (ExternalAnalysisImportInfoTestDetails info : analysisImportInfos
				.filterByType(ExternalAnalysisImportInfoTestDetails.class)) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);

			TestDetails testDetails = info.getData();
			String partition = info.getPartition();

			testDetailsByPartition.computeIfAbsent(partition, x -> new PairList<>()).add(uniformPath, testDetails);
			partitions.add(partition);

			// Example: previously partitions "a" and "b", now only "a"; after the loop the set
			// holds ("b", path), which is later removed from the test details index.
			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
		}
		// These pairs are removed in removeDataForDeletedTestPaths, which handleDeletions runs
		// later.
		partitionAndPathsWithTestDetailsRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Builds one execution record per test execution with its partition, the scheduling commit and
	 * the last commit the test was run for. The execution paths are recorded, and vanished pairs
	 * are queued for removal.
	 */
	private void extractFromTestExecutionInfos(
			PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartitions,
			ExternalAnalysisImportInfos analysisImportInfos, ExternalAnalysisImportInfos previousAnalysisImportInfos,
			Set<String> partitions) throws StorageException {
		// Vanished pairs come from the previous import infos' own uniform paths, whereas current
		// pairs are built from the execution's uniform path.
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(previousAnalysisImportInfos,
				ExternalAnalysisImportInfoTestExecution.class);
		Collection<PartitionAndPath> testExecutionPaths = new ArrayList<>();

		for (ExternalAnalysisImportInfoTestExecution info : analysisImportInfos
				.filterByType(ExternalAnalysisImportInfoTestExecution.class)) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);
			TestExecution testExecution = info.getData();
			String partition = info.getPartition();

			// Looks up the last commit on which this test path was executed in this partition; the
			// index is read before this run's executions are written in handleChangedTestPaths.
			CommitDescriptor lastTestedCommitForPath = testExecutionIndex.getLastTestedCommitForPath(partition,
					testExecution.toUniformPath());
			List<CommitDescriptor> predecessorCommits;
			// A test never executed before in the partition gets no predecessor; otherwise its
			// single predecessor is the last tested commit.
			if (lastTestedCommitForPath == null) {
				predecessorCommits = Collections.emptyList();
			} else {
				predecessorCommits = Collections.singletonList(lastTestedCommitForPath);
			}

			// The execution is stored under the test's own uniform path rather than under the
			// report key.
			TestExecutionWithPartition testExecutionWithPartition = new TestExecutionWithPartition(testExecution,
					partition, getSchedulingCommit(), predecessorCommits);
			pathsAndTestExecutionsWithPartitions.add(testExecution.toUniformPath(), testExecutionWithPartition);

			partitions.add(partition);

			PartitionAndPath partitionAndPath = new PartitionAndPath(partition,
					testExecution.toUniformPath().toString());
			removedPartitionsAndPaths.remove(partitionAndPath);
			testExecutionPaths.add(partitionAndPath);
		}
		// Called once per report path, with an empty collection when the path has no executions.
		testExecutionPathIndex.setTestExecutionPaths(testExecutionPaths);

		// These pairs are removed from the test execution index in removeDataForDeletedTestPaths.
		partitionAndPathsWithTestExecutionsRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Runs two persisters, one for issues and one for requirements. Each reads its own report key
	 * from the report index and adds its result type to the shared set when it persists something.
	 */
	private void handleChangedIssues() throws StorageException {
		// The key string matches the one splitPaths skips, so issue data reaches only this
		// persister and not the path handlers.
		IssueReportPersister<MelnevoIssue> issueFromCsvPersister = new IssueReportPersister<>("-csv-issues-",
				EExternalAnalysisResultType.ISSUES, ExternalAnalysisImportInfoIssues.class, issueIndex,
				(KeyedObjectIndexBase) issueHistoryIndex, getSchedulingCommit());
		issueFromCsvPersister.handleChangedIssues(reportResultByCodePathIndex, types);

		// Requirements use the same persister class with their own key, import info type and pair
		// of indices.
		IssueReportPersister<Requirement> requirementFromCsvPersister = new IssueReportPersister<>(
				"-csv-requirements-", EExternalAnalysisResultType.REQUIREMENTS,
				ExternalAnalysisImportInfoRequirements.class, requirementsIndex, requirementsHistoryIndex,
				getSchedulingCommit());
		requirementFromCsvPersister.handleChangedIssues(reportResultByCodePathIndex, types);
	}

	/**
	 * Handles changes in paths belonging to ordinary source code files.
	 *
	 * @return A map of changed partitions to a boolean value that is true if
	 *         coverage for the partition was updated
	 */
	private Map<String, Boolean> handleChangedCodePaths(List<String> changedCodePaths) throws StorageException {
		// Without changed code paths neither the coverage nor the findings index is touched, and
		// no partitions are returned.
		if (changedCodePaths.isEmpty()) {
			return Collections.emptyMap();
		}

		// As with test paths, the i-th value is taken to belong to the i-th path.
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedCodePaths);
		List<ExternalAnalysisImportInfos> previousValues = previousReportResultByCodePathIndex
				.getValues(changedCodePaths);

		Map<String, Boolean> partitions = new HashMap<>();
		Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition = new HashMap<>();
		Map<String, Map<String, LineCoverageInfo>> coverageInfosPerPartition = new HashMap<>();

		for (int i = 0; i < changedCodePaths.size(); i++) {
			String uniformPath = changedCodePaths.get(i);

			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);
			ExternalAnalysisImportInfos previousAnalysisImportInfos = previousValues.get(i);

			extractFromLineCoverageInfos(uniformPath, coverageInfosPerPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
			extractFromFindingsInfo(uniformPath, findingsWithPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
		}

		coverageIndex.setCoverageInfos(coverageInfosPerPartition);
		// Report partition names are mapped to external findings partition names before writing;
		// removeDataForDeletedCodePaths applies the same mapping, so writes and removals use
		// matching keys.
		Map<String, Map<String, ArrayList<IndexFinding>>> findingsByExternalPartition = new HashMap<>(
				findingsWithPartition.size());
		findingsWithPartition.forEach((partition, findings) -> findingsByExternalPartition
				.put(ExternalAnalysisResultsPersister.makeExternalFindingsPartition(partition), findings));

		// Findings are written together with the current findings schema.
		findingsIndex.setFindings(findingsByExternalPartition, findingsSchemaIndex.getFindingsSchema());
		return partitions;
	}

	/** Filters out all results with an old timestamp and add to existing results */
	private void extractFromLineCoverageInfos(String uniformPath,
			Map<String, Map<String, LineCoverageInfo>> coverageInfosWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos,
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos, Map<String, Boolean> partitions) {
		// Previous coverage pairs for this path; pairs still reported now are struck off and the
		// rest are queued for coverage removal.
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(
				previousExternalAnalysisImportInfos, ExternalAnalysisImportInfoLineCoverage.class);
		for (ExternalAnalysisImportInfoLineCoverage info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			String partition = info.getPartition();
			// The pair is struck off before the timestamp check, so coverage that is still
			// reported but carries an older timestamp is neither rewritten nor removed.
			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
			// Only coverage whose timestamp equals the scheduling commit's timestamp is written;
			// older results already live in the coverage index.
			if (info.getData().getTimestamp() != getSchedulingCommit().getTimestamp()) {
				continue;
			}
			types.add(EExternalAnalysisResultType.TEST_COVERAGE);
			Map<String, LineCoverageInfo> coverageInfo = coverageInfosWithPartition.computeIfAbsent(partition,
					x -> new HashMap<>());
			// Several coverage items for the same partition and path are merged into one
			// LineCoverageInfo, created with the commit timestamp and the first item's
			// method-accuracy flag.
			LineCoverageInfo lineCoverageInfo = coverageInfo.getOrDefault(uniformPath,
					new LineCoverageInfo(getSchedulingCommit().getTimestamp(), info.getData().isMethodAccurate()));
			lineCoverageInfo.addAll(info.getData());
			coverageInfo.put(uniformPath, lineCoverageInfo);
			// coverageInfo has just received an entry, so the flag becomes true for any partition
			// that reaches this line, and a later findings merge cannot reset it.
			partitions.put(partition, !coverageInfo.isEmpty() || partitions.getOrDefault(partition, false));
		}
		// Consumed by removeDataForDeletedCodePaths, which handleDeletions runs after this
		// handler.
		partitionAndPathsWithCoverageRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Builds a mutable set of partition and path pairs from the previous import infos of one type,
	 * with each pair's path taken from the import info itself.
	 */
	private static <T extends ExternalAnalysisImportInfo<?>> Set<PartitionAndPath> getPreviousPartitionsAndPaths(
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos, Class<T> importInfoClass) {
		// A path with no previous value, for example one added in this revision, has no pairs that
		// could have vanished.
		if (previousExternalAnalysisImportInfos == null) {
			return Collections.emptySet();
		}
		// The collected set is mutable, because callers strike off pairs that are still present.
		return previousExternalAnalysisImportInfos.filterByType(importInfoClass).stream()
				.map(importInfo -> new PartitionAndPath(importInfo.getPartition(), importInfo.getUniformPath()))
				.collect(Collectors.toSet());
	}

	/**
	 * Collects findings per partition and per report path, stamping each with the scheduling
	 * commit's timestamp, and queues vanished partition and path pairs for removal.
	 */
	private void extractFromFindingsInfo(String uniformPath,
			Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos,
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos, Map<String, Boolean> partitions) {
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(
				previousExternalAnalysisImportInfos, ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			types.add(EExternalAnalysisResultType.FINDINGS);
			String partition = info.getPartition();
			Map<String, ArrayList<IndexFinding>> findingInfo = findingsWithPartition.computeIfAbsent(partition,
					x -> new HashMap<>());

			// Findings from several items for the same partition and path are appended to one
			// list.
			ArrayList<IndexFinding> findings = findingInfo.computeIfAbsent(uniformPath, x -> new ArrayList<>());
			findings.addAll(CollectionUtils.map(info.getData(),
					finding -> new IndexFinding(finding, getSchedulingCommit().getTimestamp())));
			// Merge keeps any existing flag: a partition seen only through findings is registered
			// with false, while one already flagged true by coverage stays true.
			partitions.merge(partition, false, (a, b) -> a);

			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
		}
		partitionAndPathsWithFindingsRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Writes a text artifact and count, time and assessment metrics for each changed process path,
	 * and returns the partitions named by the process infos.
	 */
	private Set<String> handleChangedProcessArtifacts(List<String> changedProcessPaths) throws StorageException {
		if (changedProcessPaths.isEmpty()) {
			return Collections.emptySet();
		}
		// Any changed process path marks the run as containing non-code results, even when none of
		// the paths carries process info.
		types.add(EExternalAnalysisResultType.NON_CODE);
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedProcessPaths);

		PairList<String, TokenElementInfo> artifactContent = new PairList<>();
		PairList<String, Double> counts = new PairList<>();
		PairList<String, Double> executionTimes = new PairList<>();
		PairList<String, Assessment> assessments = new PairList<>();
		Set<String> partitions = new HashSet<>();

		for (int i = 0; i < changedProcessPaths.size(); i++) {
			// Only the first process-step info of a path is used.
			Optional<ExternalAnalysisImportInfoProcessStepInfo> info = findProcessInfo(values.get(i));
			fillValuesFromProcessInfo(changedProcessPaths.get(i),
					info.map(ExternalAnalysisImportInfoProcessStepInfo::getData), artifactContent, counts,
					executionTimes, assessments);
			// A path without process info still gets default values but contributes no partition.
			info.map(ExternalAnalysisImportInfo::getPartition).ifPresent(partitions::add);
		}

		// The metric names used here are the ones handleDeletions removes for deleted process
		// paths.
		processMetricsIndex.setValues(counts, "count");
		processMetricsIndex.setValues(executionTimes, "time");
		processMetricsIndex.setValues(assessments, "assessment");
		processArtifactIndex.setValues(artifactContent);
		return partitions;
	}

	/**
	 * Appends exactly one entry per path to each of the four lists, so the lists stay aligned by
	 * path.
	 */
	private static void fillValuesFromProcessInfo(String uniformPath,
			Optional<ExternalProcessStepInfo> processInfo, PairList<String, TokenElementInfo> artifactContent,
			PairList<String, Double> counts, PairList<String, Double> executionTimes,
			PairList<String, Assessment> assessments) {
		// Without info the path gets an empty text artifact, count 1, time 0 and an empty
		// assessment.
		if (!processInfo.isPresent()) {
			artifactContent.add(uniformPath, buildTextElement(uniformPath, null));
			counts.add(uniformPath, 1d);
			executionTimes.add(uniformPath, 0d);
			assessments.add(uniformPath, new Assessment());
			return;
		}
		artifactContent.add(uniformPath, buildTextElement(uniformPath, processInfo.get().getDescription()));
		// Counts are stored as doubles next to the time values in the same metrics index.
		counts.add(uniformPath, (double) processInfo.get().getCountOrDefault());
		executionTimes.add(uniformPath, processInfo.get().getTime());
		Assessment assessment = processInfo.get().getAssessment();
		// A missing assessment is replaced by an empty one, as in the no-info case.
		if (assessment == null) {
			assessment = new Assessment();
		}
		assessments.add(uniformPath, assessment);
	}

	/**
	 * Wraps a description as a TEXT token element for the path; a null description becomes the
	 * empty string, and line breaks are normalised to "\n".
	 */
	private static TokenElementInfo buildTextElement(String uniformPath, String description) {
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
				StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(description), "\n"));
	}

	private static Optional<ExternalAnalysisImportInfoProcessStepInfo> findProcessInfo(
			ExternalAnalysisImportInfos infos) {
		// Returns an empty Optional when the path has no process-step info.
		return infos.filterByType(ExternalAnalysisImportInfoProcessStepInfo.class).stream().findFirst();
	}

	/**
	 * Sorts deleted keys like changed ones, then removes code, test and process data. The code and
	 * test removals also consume the vanished pairs gathered from changed paths.
	 */
	private void handleDeletions() throws StorageException {
		List<String> deletedCodePaths = new ArrayList<>();
		List<String> deletedProcessPaths = new ArrayList<>();
		List<String> deletedTestPaths = new ArrayList<>();
		splitPaths(reportResultByCodePathDelta.getDeletedKeysAsStrings(), deletedCodePaths, deletedProcessPaths,
				deletedTestPaths);

		// Runs even for an empty list, because the removal sets may already hold pairs from
		// changed code paths.
		removeDataForDeletedCodePaths(deletedCodePaths);
		removeDataForDeletedTestPaths(deletedTestPaths);

		// Process data is removed only when process paths were deleted, and only then is NON_CODE
		// added to the types.
		if (!deletedProcessPaths.isEmpty()) {
			types.add(EExternalAnalysisResultType.NON_CODE);
			processArtifactIndex.removeValues(deletedProcessPaths);
			processMetricsIndex.removeEntries(deletedProcessPaths, "count", "time", "assessment");
		}
	}

	/**
	 * Adds all previous test detail and execution pairs of deleted test paths to the removal sets,
	 * then removes them from the details, execution, test-wise coverage and execution path
	 * indices.
	 */
	private void removeDataForDeletedTestPaths(List<String> deletedTestPaths) throws StorageException {
		List<ExternalAnalysisImportInfos> previousImportInfos = previousReportResultByCodePathIndex
				.getValues(deletedTestPaths);

		// A deleted key has no current value, so its pairs come from the previous revision only.
		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoTestDetails.class)
				.forEach(partitionAndPathsWithTestDetailsRemoved::add);
		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoTestExecution.class)
				.forEach(partitionAndPathsWithTestExecutionsRemoved::add);

		// The sets now hold pairs from deleted paths and from changed paths that lost results, and
		// both kinds are removed here.
		testDetailsIndex.removeTestDetails(partitionAndPathsWithTestDetailsRemoved);
		testExecutionIndex.removeTestExecutions(partitionAndPathsWithTestExecutionsRemoved);
		// Test-wise coverage is deleted for each test named in the test-details removal set, with
		// its path used as the test identifier.
		List<PartitionAndTest> partitionAndTests = CollectionUtils.map(partitionAndPathsWithTestDetailsRemoved,
				partitionAndTest -> new PartitionAndTest(partitionAndTest.getPartition(),
						partitionAndTest.getUniformPath()));
		testwiseCoverageIntegrator.deleteTests(getSchedulingCommit(), partitionAndTests);
		testExecutionPathIndex.removeTestExecutionPaths(partitionAndPathsWithTestDetailsRemoved);

		// TEST_RESULTS is reported whenever any details or executions were removed, even if no
		// test results were added.
		if (!partitionAndPathsWithTestDetailsRemoved.isEmpty()
				|| !partitionAndPathsWithTestExecutionsRemoved.isEmpty()) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);
		}

		// Metrics and content entries exist only per deleted path, so they are removed only when
		// test paths were deleted; metrics are cleared in every partition the manager knows of.
		if (!deletedTestPaths.isEmpty()) {
			// this call will update all partitions
			testExecutionMetricsIndex.removeEntries(deletedTestPaths,
					new TestExecutionMetricsManager(testExecutionMetricsIndex).getPartitions());

			testExecutionContentIndex.removeValues(deletedTestPaths);
		}
	}

	/**
	 * Adds the previous findings and coverage pairs of deleted code paths to the removal sets,
	 * then removes every queued pair from the findings and coverage indices.
	 */
	private void removeDataForDeletedCodePaths(List<String> deletedCodePaths) throws StorageException {
		List<ExternalAnalysisImportInfos> previousImportInfos = previousReportResultByCodePathIndex
				.getValues(deletedCodePaths);
		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoFindings.class)
				.forEach(partitionAndPathsWithFindingsRemoved::add);
		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoLineCoverage.class)
				.forEach(partitionAndPathsWithCoverageRemoved::add);

		// The partition names are mapped the same way as when findings are written, otherwise the
		// removals would miss the stored keys.
		List<PartitionAndPath> removedPartitionAndPathsWithExternalFindingsPartition = CollectionUtils.map(
				partitionAndPathsWithFindingsRemoved,
				partitionAndPath -> new PartitionAndPath(ExternalAnalysisResultsPersister
						.makeExternalFindingsPartition(partitionAndPath.getPartition()), partitionAndPath.getUniformPath()));
		findingsIndex.removeFindings(removedPartitionAndPathsWithExternalFindingsPartition);

		// Coverage keeps the plain report partition names, so the pairs are passed unchanged.
		coverageIndex.removeCoverage(partitionAndPathsWithCoverageRemoved);
	}

	/**
	 * Lazily flattens the import infos of several paths into one partition and path pair per item
	 * of the given type.
	 */
	private static <T extends ExternalAnalysisImportInfo<?>> Stream<PartitionAndPath> partitionsAndPathsForType(
			List<ExternalAnalysisImportInfos> importInfosForUniformPaths, Class<T> importInfoClass) {
		return importInfosForUniformPaths.stream()
				.flatMap(importInfos -> importInfos.filterByType(importInfoClass).stream()).map(
						importInfo -> new PartitionAndPath(importInfo.getPartition(), importInfo.getUniformPath()));
	}

	/**
	 * Routes each key to exactly one of the three output lists, except the issues key, which goes
	 * to none.
	 */
	private static void splitPaths(List<String> paths, List<String> codePaths, List<String> processPaths,
			List<String> testPaths) {
		for (String path : paths) {
			// The issues key is handled by handleChangedIssues and must not be treated as a code
			// path.
			if (path.equals("-csv-issues-")) {
				continue;
			}
			// The process prefix is checked first, so a key that has the prefix and also looks
			// like a test artifact counts as a process path; everything else falls through to code
			// paths.
			if (path.startsWith(ExternalProcessConstants.PROCESS_PATH_PREFIX)) {
				processPaths.add(path);
			} else if (TestArtifactUtils.isTestArtifact(path)) {
				testPaths.add(path);
			} else {
				codePaths.add(path);
			}
		}
	}
}
