/*
 * Applies uploaded external analysis results to the project indexes, driven by nodes of a
 * dedicated commit tree whose commit infos each carry a partition and a file delta.
 * processCommitsForNodes groups the deltas by partition. For each partition it reads the results
 * in chunks, stores metric schema changes at once and collects everything else in instance
 * buffers, then writes those buffers, removes deleted entries and clears the buffers before the
 * next partition. After all partitions it writes partition freshness, element history and one
 * repository log entry. Whether the run succeeds or throws, a processing step is added to the
 * status index. Because the buffers are shared mutable fields, each partition must go through
 * extract, store, delete and clear in that order.
 */
package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testimpact.TestIndex;
import com.melnevo.index.testimpact.TestwiseCoverageIntegrator;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.findings.FindingsDeletionFilterUtils;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultCompileCommand;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * This class updates the indexes by inserting the results of external analysis processes that upload their results.
 * It is triggered indirectly upon upload via a special commit (see {@link ExternalAnalysisCommitInfo}).
 */
public class ExternalAnalysisResultsPersister extends ExternalUploadPersisterBase<ExternalAnalysisCommitInfo> {

	/**
	 * Used by addCodeInspectorRuleId: a finding whose type ID is this prefix followed by R42 gets
	 * the property "Rule ID" set to R42, unless that property is already present.
	 */
	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";
	/** Partition name prefix. */
	public static final String EXTERNAL_FINDINGS_PARTITION_PREFIX = "external:";

	/** Chunk size for reading data from the element indexes to avoid OOM issues. */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	/** Revision prefix for this updater. */
	private static final String REVISION_PREFIX = "EA";

	/**
	 * Receives the warnings for missing results, missing file content or process info, metrics
	 * that already exist and finding types that were dropped.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Branching layer for the results. */
	@BranchingLayerAccess(ExternalAnalysisResultIndex.class)
	private IBranchingLayer externalAnalysisResultBranchingLayer;

	/**
	 * Read once per run to get the partitions already known to hold coverage, and written for
	 * every processed partition together with whether its buffers held coverage.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/**
	 * Source of file text and deletion filters for code paths; it is also used to list every file
	 * when a new metric gets default values, and it is handed to the testwise coverage integrator
	 * before any coverage is appended.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Findings are written under the partition name given by makeExternalFindingsPartition, not
	 * under the raw upload partition.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/**
	 * Line coverage is stored and removed per upload partition, keyed by uniform path.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageIndex lineCoverageIndex;

	/**
	 * Probe coverage is kept apart from line coverage, and hasCoverage does not take it into
	 * account.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProbeCoverageIndex probeCoverageIndex;

	/**
	 * Receives multi-file range coverage once per chunk and test deletions for removed test
	 * artifacts, and is persisted at the end of every partition's store step.
	 */
	@StepParameterObject
	private final TestwiseCoverageIntegrator testwiseCoverageIntegrator = new TestwiseCoverageIntegrator();

	/**
	 * Test details are stored under the scheduling commit; deleteRemovedTests removes them only
	 * for tests that getNonExistingTests returns.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestIndex testIndex;

	/**
	 * Dependency infos are set and removed per upload partition.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalDependencyIndex externalDependencyIndex;

	/**
	 * Its findings schema is passed to setFindings, which returns counts of the findings it
	 * dropped, grouped by type.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Holds the process step descriptions as text elements, keyed by process artifact path.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-artifacts")
	private TokenElementIndex processArtifactIndex;

	/**
	 * Process values are kept in three metric partitions named "count", "time" and "assessment";
	 * deleteRemovedProcessInfos removes a path from all three.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-metrics")
	private MetricsIndex processMetricsIndex;

	/**
	 * Each metric ID is its own partition here, both for uploaded values and for the default
	 * values written when a new metric is introduced.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/**
	 * Read and written by storeMetricSchemaChanges, which registers new metric sources and schema
	 * entries.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	/**
	 * Keyed by partition and test uniform path; the previous execution of a test is looked up here
	 * so the new one can refer to its commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * Records which partition and path pairs have test executions; the test deletion path reads it
	 * after removing entries.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionPathIndex testExecutionPathIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompileCommandIndex compileCommandIndex;

	/**
	 * Maps each partition to the timestamp of its latest processed commit. It is read in
	 * determineAdditionalChangedPaths and only written after all partitions are done, so every
	 * partition of a run compares against the previous run.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/**
	 * Each upload commit has one status entry, and every run adds a processing step to it.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * The separate commit tree of upload commits, distinct from the code repository history that
	 * commitDescriptorIndex and logIndex provide.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "external-analysis-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Delta of that commit tree, handed to the base class through getCommitTreeDelta.
	 */
	@DeltaSource(value = CommitTreeIndex.class, indexName = "external-analysis-commit-tree")
	private KeyDelta commitTreeDelta;

	/* internal temporary data structures for storing updates read from the external upload index */

	private final PairList<String, ArrayList<IndexFinding>> newFindings = new PairList<>();
	/**
	 * Paths whose findings are removed from the current partition; filled during extraction when a
	 * non-review code path has no remaining findings, and by deleteRemovedEntries for paths the
	 * delta deleted.
	 */
	private final Set<String> deletedFindings = new HashSet<>();
	/**
	 * Line coverage per path, with timestamps already set to the scheduling commit and lines
	 * adjusted by fixCoverage.
	 */
	private final PairList<String, LineCoverageInfo> newLineCoverageInfos = new PairList<>();
	/**
	 * Paths whose line coverage is removed; filled during extraction when a code path has no line
	 * coverage result, and for deleted paths.
	 */
	private final Set<String> deletedLineCoverageInfos = new HashSet<>();
	/**
	 * Probe coverage per path, stored as uploaded without timestamp or line adjustment.
	 */
	private final PairList<String, ProbeCoverageInfo> newProbeCoverageInfos = new PairList<>();
	private final Set<String> deletedProbeCoverageInfos = new HashSet<>();
	/**
	 * Dependency infos per path; a path with several results appears several times.
	 */
	private final PairList<String, ExternalDependencyInfo> newDependencyInfos = new PairList<>();
	private final Set<String> deletedDependencyInfos = new HashSet<>();
	/**
	 * Emptied after each chunk by storeTestwiseCoverage rather than by clearResultBuffers.
	 */
	private final PairList<String, MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos = new PairList<>();
	/**
	 * Set by storeTestwiseCoverage once range coverage has been appended; clearResultBuffers does
	 * not reset it, and hasCoverage and updateTypes read it.
	 */
	private boolean containsTestwiseCoverage = false;
	/**
	 * Test details keyed by the path of the file they came from, taken from any path type.
	 */
	private final PairList<String, TestDetails> testDetailInfos = new PairList<>();
	private final PairList<String, CompilationCommand> compilationCommands = new PairList<>();
	private final PairList<String, TokenElementInfo> newProcessArtifacts = new PairList<>();
	private final PairList<String, Double> newProcessCounts = new PairList<>();
	private final PairList<String, Double> newProcessExecutionTimes = new PairList<>();
	private final PairList<String, Assessment> newProcessAssessments = new PairList<>();
	/**
	 * Keyed by UniformPath objects converted from the uploaded string paths, unlike the
	 * string-keyed buffers.
	 */
	private final PairList<UniformPath, TestExecution> newTestExecutions = new PairList<>();
	/**
	 * Maps a metric partition to the pairs of path and value for that metric; filled by
	 * extractMetrics and written partition by partition in storeBufferedExtractedResults.
	 */
	private final Map<String, PairList<String, Serializable>> newUniformPathsWithMetricsByPartition = new HashMap<>();
	/**
	 * Result types seen in this run; it is not cleared per partition, so every status entry
	 * written at the end gets the union over all partitions.
	 */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);
	/**
	 * Warnings gathered across partitions, currently only about dropped finding types, and
	 * attached to the processed step in the status index.
	 */
	private final List<String> uploadStatusMessages = new ArrayList<>();

	/** The partition ID of the last uploaded partition in the currently scheduled commit. */
	private String schedulingCommitPartition = null;

	/** See {@link #commitTreeIndex}. */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// Returns the upload commit tree index, not the code repository's.
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		// Fixed identifier that this persister reports to its base class.
		return "external analysis";
	}

	@Override
	protected ECommitType getCommitType() {
		// Depends on schedulingCommitPartition, which processCommitsForNodes sets from the last
		// node's commit info.
		if (isReviewFindingCommit(schedulingCommitPartition)) {
			return ECommitType.CODE_REVIEW;
		}
		return ECommitType.EXTERNAL_ANALYSIS;
	}

	private static boolean isReviewFindingCommit(String partition) {
		// Exact, case-sensitive match; for this partition findings are merged with existing ones
		// and are never removed for deleted paths.
		return partition.equals("code-review-findings");
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// Declared before the try block so the catch branch can still pass whatever infos were
		// loaded to the status update.
		Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision = new HashMap<>();
		try {
			// Loads the commit info of every node first, so grouping and processing can look infos
			// up by revision.
			for (ICommitTreeNode node : commitTreeNodes) {
				ExternalAnalysisCommitInfo externalCommit = getExternalUploadIndex(node).getCommitInfo();
				commitInfoByRevision.put(node.getRevision(), externalCommit);
			}
			processCommitsForNodes(commitTreeNodes, commitInfoByRevision);
			// Success path: the step is marked successful and carries only the collected upload
			// messages.
			updateExternalAnalysisStatus(null, commitTreeNodes, commitInfoByRevision);
		} catch (Throwable t) {
			// Any throwable, including errors from loading infos, is recorded as a "Fatal" message
			// on the step and then rethrown unchanged.
			updateExternalAnalysisStatus(t, commitTreeNodes, commitInfoByRevision);
			throw t;
		}
	}

	/** Updates the {@link ExternalAnalysisStatusIndex}. */
	private void updateExternalAnalysisStatus(Throwable error, List<ICommitTreeNode> commitTreeNodes, Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision) throws StorageException {
		// One step object is shared by all nodes; the status is PROCESSED even on error, and only
		// the success flag tells the outcome.
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.PROCESSED, error == null);
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		// Includes the messages from all partitions processed before success or failure.
		if (!uploadStatusMessages.isEmpty()) {
			step.addMessages(uploadStatusMessages);
		}

		// The status index is updated for each node individually, because each node has different upload data that we
		// want to store.
		for (ICommitTreeNode node : commitTreeNodes) {
			// The status key is the branch name plus the node's original timestamp, so each upload
			// commit has its own status entry.
			CommitDescriptor commit = new CommitDescriptor(node.getRevision().getBranchName(), node.getOriginalTimestamp());
			ExternalAnalysisCommitInfo commitInfo = commitInfoByRevision.get(node.getRevision());

			// The merging of several processing steps happens implicitly here.
			ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
			// A status is created on first sight, using the upload timestamp from the commit info;
			// later runs find it and append further steps.
			if (status == null) {
				status = new ExternalAnalysisStatusInfo(commit, true, commitInfo.getUploadTimestamp());
			}
			status.setMessage(commitInfo.getMessage());
			status.addPartition(commitInfo.getPartition());
			// Every node gets the types of the whole run, not only those of its own partition.
			types.forEach(status::addType);
			status.addProcessingStep(step);
			statusIndex.updateStatus(status);
		}
	}

	@Override
	protected void markUploadAsFailed(String errorMessage, CommitDescriptor currentCommit) throws StorageException {
		// Used for uploads that fail before processing; the step is FAILED with its success flag
		// false.
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.FAILED, false);

		// The merging of several processing steps happens implicitly here.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(currentCommit);
		step.addMessage("Fatal: " + errorMessage);

		if (status == null) {
			// Unlike the processed path, a status created here has upload timestamp 0 because no
			// commit info is at hand.
			status = new ExternalAnalysisStatusInfo(currentCommit, true, 0L);
		}
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/**
	 * Processes the given revisions
	 */
	private void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes, Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision) throws StorageException {
		// The integrator reads file contents from this index, so it must be set before any
		// coverage is appended.
		testwiseCoverageIntegrator.setBasicTokenElementIndex(basicTokenElementIndex);

		// One pair per node, so a partition uploaded several times in this run appears several
		// times, in node order.
		PairList<String, Long> partitionLastUpdates = new PairList<>();

		/* The upload is made up of slices of upload information (partition to a delta of changed files plus meta info) */
		Map<String, KeyDelta> changesByPartition = new HashMap<>();
		// Fills changesByPartition and partitionLastUpdates as side effects and returns the info
		// of the last node.
		ExternalAnalysisCommitInfo schedulingCommitInfo = collectChangesByPartition(commitTreeNodes, commitInfoByRevision,
				partitionLastUpdates, changesByPartition);

		// Only an empty node list gives null, and then nothing is written at all.
		if (schedulingCommitInfo == null) {
			// This shouldn't happen, because this update is only scheduled when there is a new ExternalAnalysisCommitInfo,
			// but better safe than sorry.
			return;
		}

		// Must be set before anything asks getCommitType for the commit type, since review commits
		// are detected from this partition.
		schedulingCommitPartition = schedulingCommitInfo.getPartition();
		// Copied before the loop, so partitions marked as coverage partitions during this run do
		// not change how later partitions are handled.
		Set<String> knownCoveragePartitions = new HashSet<>(externalAnalysisPartitionIndex.getCoveragePartitions());

		/*
		 * Collects all added/edited/deleted paths over all partitions, which are written to the repository log at the
		 * very end.
		 */
		Set<String> allAddedOrEditedPaths = new HashSet<>();
		Set<String> allDeletedPaths = new HashSet<>();

		// The last revision in the list reflects the latest state.
		ICommitTreeNode last = CollectionUtils.getLast(commitTreeNodes);
		// All partitions read their results from the last node's upload index, as that holds the
		// latest state of every partition.
		ExternalAnalysisResultIndex externalUploadIndex = getExternalUploadIndex(last);

		// Iterates a HashMap key set, so partitions are processed in no set order; each iteration
		// starts and ends with empty buffers.
		for (String partition : changesByPartition.keySet()) {
			// Include the paths that are indirectly changed by the last commit of this partition.
			ExternalAnalysisCommitInfo partitionCommitInfo = CollectionUtils.getLast(CollectionUtils.filter(
					CollectionUtils.map(commitTreeNodes, node -> commitInfoByRevision.get(node.getRevision())),
					info -> info.getPartition().equals(partition)));
			// Uses the last commit info of this partition, found by mapping the nodes to their
			// infos and filtering by partition.
			Set<String> additionalChangedPaths = determineAdditionalChangedPaths(partitionCommitInfo, externalUploadIndex, knownCoveragePartitions);

			KeyDelta keyDelta = changesByPartition.get(partition);
			// Adds the paths changed indirectly to the added-or-changed side; for example an
			// upload delta with A added and B deleted plus indirect path C yields A and C to
			// re-read and B to delete.
			KeyDelta aggregatedDelta = KeyDelta.aggregateDeltas(keyDelta,
					KeyDelta.fromStrings(additionalChangedPaths, Collections.emptySet()));

			// Reads the results of every added or changed path in chunks, stores schema changes at
			// once and buffers the rest.
			storeOrExtractAddedOrChangedResults(aggregatedDelta, partition, externalUploadIndex, additionalChangedPaths);
			// Writes the buffers before updateTypes and hasCoverage run; both only read them, so
			// the buffers must not be cleared yet.
			storeBufferedExtractedResults(partition);
			allAddedOrEditedPaths.addAll(aggregatedDelta.getAddedOrChangedKeysAsStrings());
			allDeletedPaths.addAll(aggregatedDelta.getDeletedKeysAsStrings());
			updateTypes();
			// Records the partition with the scheduling commit and whether this partition's
			// buffers showed line or testwise coverage.
			externalAnalysisPartitionIndex.addPartition(partition, getSchedulingCommit(), hasCoverage());
			// Runs after storing, so removals for paths found empty during extraction and for
			// deleted paths are applied last.
			deleteRemovedEntries(aggregatedDelta.getDeletedKeysAsStrings(), partition);
			// Clears the per-partition buffers so the next partition starts empty; types, upload
			// messages and the testwise flag stay.
			clearResultBuffers();
		}

		// Written only after every partition so determineAdditionalChangedPaths always saw the
		// previous run's timestamps.
		partitionLastUpdateIndex.setValues(partitionLastUpdates);
		// One history entry for every path added or changed in any partition.
		generateAndStoreElementHistoryEntries(allAddedOrEditedPaths);
		// One repository log entry for the whole run, using the message and user of the last
		// commit info.
		writeRepositoryLogEntry(schedulingCommitInfo, allAddedOrEditedPaths, allDeletedPaths);
	}

	/**
	 * Collects all commit infos per partition. Returns the {@link ExternalAnalysisCommitInfo} of the last processed
	 * commit if not null.
	 */
	@Nullable
	private static ExternalAnalysisCommitInfo collectChangesByPartition(List<ICommitTreeNode> commitTreeNodes, Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision, PairList<String, Long> partitionLastUpdates, Map<String, KeyDelta> changesByPartition) {
		// Ends as the info of the last node, since every iteration overwrites it.
		ExternalAnalysisCommitInfo commit = null;

		for (ICommitTreeNode node : commitTreeNodes) {
			commit = commitInfoByRevision.get(node.getRevision());

			// For per-partition freshness
			partitionLastUpdates.add(commit.getPartition(), commit.getTimestamp());

			// Save current update's key delta by partition
			KeyDelta delta = commit.getFileDelta();

			// A partition uploaded by several nodes gets their deltas aggregated in node order
			// into one delta.
			changesByPartition.merge(commit.getPartition(),
					// we need to copy the changed/added keys, as the resulting delta
					// from merging builds a new set
					new KeyDelta(delta.getAddedOrChangedKeys(), delta.getDeletedKeys()),
					(existingDelta, newDelta) -> KeyDelta.aggregateDeltas(existingDelta, newDelta));
		}

		return commit;
	}

	/** Derive the set of changed types from the buffered new and deleted elements. */
	private void updateTypes() {
		// Only the buffers of new values are checked, so a partition that only deletes data adds
		// no type.
		if (!newFindings.isEmpty()) {
			types.add(EExternalAnalysisResultType.FINDINGS);
		}

		if (!newLineCoverageInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.TEST_COVERAGE);
		}

		if (!newProbeCoverageInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.PROBE_COVERAGE);
		}

		if (!newDependencyInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.DEPENDENCIES);
		}

		// Any of the four process buffers marks the upload as non-code results.
		if (!newProcessArtifacts.isEmpty() || !newProcessAssessments.isEmpty() || !newProcessCounts.isEmpty()
				|| !newProcessExecutionTimes.isEmpty()) {
			types.add(EExternalAnalysisResultType.NON_CODE);
		}

		// Either test executions or test details count as test results.
		if (!newTestExecutions.isEmpty() || !testDetailInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);
		}

		if (!compilationCommands.isEmpty()) {
			types.add(EExternalAnalysisResultType.COMPILATION_COMMANDS);
		}

		if (!newUniformPathsWithMetricsByPartition.isEmpty()) {
			types.add(EExternalAnalysisResultType.METRICS);
		}

		// This flag is not cleared per partition, so once set it stays set for the rest of the
		// run.
		if (containsTestwiseCoverage) {
			types.add(EExternalAnalysisResultType.TESTWISE_COVERAGE);
		}
	}

	/**
	 * @param commit
	 *            the current commit information
	 * @param knownCoveragePartitions
	 *            the known coverage partitions
	 * @return the paths that are indirectly changed by {@code commit}.
	 */
	private Set<String> determineAdditionalChangedPaths(ExternalAnalysisCommitInfo commit,
			ExternalAnalysisResultIndex externalUploadIndex, Set<String> knownCoveragePartitions)
			throws StorageException {
		// Reads from the snapshot taken before the loop, so a partition that gains coverage in
		// this run still takes this branch and has all its paths re-read.
		if (!knownCoveragePartitions.contains(commit.getPartition())) {
			// This partition is currently not known to contain coverage.
			// Include all paths in this partition.
			return new HashSet<>(externalUploadIndex.getAllElementPaths(commit.getPartition()));
		}

		// A coverage partition without a stored timestamp has never been processed, so no code
		// changes need to be merged in.
		Long previousUpdate = partitionLastUpdateIndex.getValue(commit.getPartition());
		if (previousUpdate == null) {
			// This partition is not known to have been processed before.
			return Collections.emptySet();
		}

		// The latest commit on the branch the upload belongs to; without one there is no history
		// to scan.
		Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex
				.getLatestCommitForBranch(commit.getCommit().getBranchName());
		if (latestCommitOnBranch.isEmpty()) {
			return Collections.emptySet();
		}

		// Collects the file entries of code commits since the previous update of this partition.
		List<RepositoryLogFileEntry> entries = getRepositoryLogFileEntries(previousUpdate, latestCommitOnBranch.get());
		return determineChangedAndStillPresentFiles(entries);
	}

	/**
	 * Returns a set of still present files that were changed in one of the given entries. The entries can contain
	 * multiple entries for the same file.
	 */
	private static Set<String> determineChangedAndStillPresentFiles(List<RepositoryLogFileEntry> entries) {
		// Each path is decided by its newest entry only; the other entries for that path are
		// skipped.
		Set<String> changedAndStillPresentFiles = new HashSet<>();
		Set<String> deletedFiles = new HashSet<>();

		// Newest first: a path edited at time 1 and deleted at time 2 counts as deleted, while one
		// deleted at time 1 and edited at time 2 counts as present.
		for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries,
				Comparator.comparing(CommitAssociatedObjectBase::getTimestamp).reversed())) {
			String uniformPath = entry.getUniformPath();
			if (changedAndStillPresentFiles.contains(uniformPath) || deletedFiles.contains(uniformPath)) {
				continue;
			}
			if (entry.isDeleted()) {
				deletedFiles.add(uniformPath);
			} else {
				changedAndStillPresentFiles.add(uniformPath);
			}
		}
		return changedAndStillPresentFiles;
	}

	private List<RepositoryLogFileEntry> getRepositoryLogFileEntries(Long lastUpdate,
			ParentedCommitDescriptor latestCommitOnBranch) throws StorageException {
		// Commits from the latest one on the branch back to the partition's last update timestamp.
		List<CommitDescriptor> commits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(latestCommitOnBranch, lastUpdate);
		// Log entries are looked up per commit and may be null for commits without an entry.
		List<RepositoryLogEntry> logEntries = logIndex.getEntries(commits);
		// Keeps only commits whose types include CODE_COMMIT; null entries and entries with no
		// type set are dropped, so upload commits never count as code changes.
		List<CommitDescriptor> codeCommits = CollectionUtils.filterAndMap(logEntries,
				logEntry -> logEntry != null && ((EnumSet<ECommitType>) Optional.ofNullable(logEntry.getCommitTypes())
						.orElse(EnumSet.noneOf(ECommitType.class))).contains(ECommitType.CODE_COMMIT),
				CommitAssociatedObjectBase::getCommit);
		return logFileIndex.getEntriesByCommits(codeCommits);
	}

	private boolean hasCoverage() {
		// Line coverage or appended testwise coverage makes a partition a coverage partition;
		// probe coverage alone does not.
		return !newLineCoverageInfos.isEmpty() || containsTestwiseCoverage;
	}

	/**
	 * Creates and persists the repository log entry and its file entries for this upload/commit
	 */
	private void writeRepositoryLogEntry(ExternalAnalysisCommitInfo commit, Set<String> addedOrEditedPaths,
			Set<String> deletedPaths) throws StorageException {

		// The counts cover added-or-edited and deleted paths over all partitions together, not one
		// partition.
		writeRepositoryLogEntry(getSchedulingCommit(), REVISION_PREFIX, commit.getMessage(), commit.getUsername(), 0,
				addedOrEditedPaths.size(), deletedPaths.size());

		// The file entries list every path of the run, split into changed and deleted paths.
		writeRepositoryLogFileEntries(getSchedulingCommit(), new ArrayList<>(addedOrEditedPaths),
				new ArrayList<>(deletedPaths));
	}

	/** Stores the unbuffered results and extracts the buffered results of all added or changed files in chunks. */
	private void storeOrExtractAddedOrChangedResults(KeyDelta delta, String partition,
			ExternalAnalysisResultIndex externalUploadIndex, Set<String> additionalChangedPaths) throws StorageException {
		// Reads results in chunks of ELEMENT_CHUNK_SIZE paths; for example 450 paths give chunks
		// of 200, 200 and 50.
		List<List<String>> addedFilesChunks = Lists.partition(delta.getAddedOrChangedKeysAsStrings(),
				ELEMENT_CHUNK_SIZE);
		for (List<String> addedFilesChunk : addedFilesChunks) {
			// The result list lines up with the chunk by index; a missing result is null or empty.
			List<ExternalAnalysisResults> analysisResults = externalUploadIndex.getAnalysisResults(partition,
					addedFilesChunk);
			warnIfAnalysisResultIsMissing(additionalChangedPaths, addedFilesChunk, analysisResults);

			// Runs before extraction so metric IDs introduced by a schema change already have a
			// source and schema entry when their values are written.
			storeUnbufferedResults(analysisResults);

			/*
			 * NOTE: we _must_ only process the deltas because the coverage infos have a timestamp and we write this
			 * timestamp upon import, so re-processing unchanged files could result in wrong time stamps.
			 */
			extractBufferedNonCodeResults(addedFilesChunk, analysisResults, partition);
			extractBufferedCodeResults(addedFilesChunk, analysisResults, partition);
		}
	}

	/**
	 * Logs a warning for each file in the delta without an analysis result, unless the file is one of the additionally
	 * changed paths.
	 */
	private static void warnIfAnalysisResultIsMissing(Set<String> additionalChangedPaths, List<String> addedFiles,
			List<ExternalAnalysisResults> analysisResults) {
		// Paths and results are matched by index, relying on the alignment of getAnalysisResults.
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisResult = analysisResults.get(i);
			if (isAnalysisResultMissing(analysisResult)) {
				// Indirectly changed paths come from code commits, so a missing result for them is
				// expected and not logged.
				if (!additionalChangedPaths.contains(uniformPath)) {
					LOGGER.warn("Missing value for file " + uniformPath);
				}
			}
		}
	}

	private void storeUnbufferedResults(List<ExternalAnalysisResults> analysisResultsByFile) throws StorageException {
		for (ExternalAnalysisResults analysisResult : analysisResultsByFile) {
			// Null or empty results are skipped here and in both extraction methods.
			if (isAnalysisResultMissing(analysisResult)) {
				continue;
			}
			// Metric schema changes must be stored before we store the regular metrics
			for (ExternalAnalysisResultMetricSchemaChange entry : analysisResult.getByType(
					ExternalAnalysisResultMetricSchemaChange.class)) {
				storeMetricSchemaChanges(entry);
			}
		}
	}

	/** Extract the individual analysis results for non-code files. */
	private void extractBufferedNonCodeResults(List<String> addedFiles,
			List<ExternalAnalysisResults> analysisResultsByFile, String partition) throws StorageException {
		// Handles every path in the chunk, code or not; results are matched to paths by index.
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisResultsByFile.get(i);

			if (isAnalysisResultMissing(analysisValues)) {
				continue;
			}

			for (ExternalAnalysisResultProcessStepInfo analysisResult : analysisValues.getByType(
					ExternalAnalysisResultProcessStepInfo.class)) {
				// Process step results become a text element plus count, time and assessment
				// values.
				extractProcessAnalysisResult(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultMetrics analysisResult : analysisValues.getByType(
					ExternalAnalysisResultMetrics.class)) {
				// Metrics are taken here only for architecture artifact paths; code paths get
				// theirs in extractFileAnalysisResult, and no metrics are taken for process or
				// test artifact paths.
				if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
					extractMetrics(uniformPath, analysisResult.getData());
				}
			}

			for (ExternalAnalysisResultTestExecution analysisResult : analysisValues.getByType(
					ExternalAnalysisResultTestExecution.class)) {
				// Test executions, test details and range coverage are buffered for any path type,
				// with no code path check.
				extractTestExecution(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultTestDetails analysisResult : analysisValues.getByType(
					ExternalAnalysisResultTestDetails.class)) {
				extractTestDetails(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultMultiFileRangeCoverage analysisResult : analysisValues.getByType(
					ExternalAnalysisResultMultiFileRangeCoverage.class)) {
				// Range coverage gets the scheduling commit timestamp before it is buffered.
				multiFileRangeCoverageInfos.add(uniformPath, fixCoverage(analysisResult.getData()));
			}
		}
		// Flushes range coverage once per chunk instead of holding it until the partition ends.
		storeTestwiseCoverage(partition);
	}

	private void storeTestwiseCoverage(String partition) throws StorageException {
		// Appends only when the chunk produced range coverage, then empties the buffer and marks
		// the run as holding testwise coverage.
		if (!multiFileRangeCoverageInfos.isEmpty()) {
			testwiseCoverageIntegrator.appendCoverageInfos(getSchedulingCommit(), partition, multiFileRangeCoverageInfos);
			multiFileRangeCoverageInfos.clear();
			containsTestwiseCoverage = true;
		}
	}

	/** Extracts the individual analysis results for code files. */
	private void extractBufferedCodeResults(List<String> addedFiles,
			List<ExternalAnalysisResults> analysisResultsByFile, String partition) throws StorageException {
		// Avoids the element lookup for chunks that hold only process, architecture or test
		// artifact paths.
		if (!hasCodePaths(addedFiles)) {
			// Fetching the element infos can be costly, so chunks without code paths are skipped.
			return;
		}

		// Element infos line up with addedFiles by index; a path without stored content yields
		// null.
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValues(addedFiles);

		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisResultsByFile.get(i);

			if (isAnalysisResultMissing(analysisValues)) {
				continue;
			}
			// Non-code paths were already handled by extractBufferedNonCodeResults.
			if (!isCodePath(uniformPath)) {
				continue;
			}

			BasicTokenElementInfo element = elements.get(i);
			// Without file text, findings cannot be filtered and coverage cannot be adjusted, so
			// all results of that path are skipped.
			if (element == null) {
				LOGGER.warn("Missing file content for " + uniformPath);
				continue;
			}

			extractFileAnalysisResult(partition, element, analysisValues);
		}
	}

	private static boolean hasCodePaths(List<String> addedFiles) {
		return addedFiles.stream().anyMatch(ExternalAnalysisResultsPersister::isCodePath);
	}

	private static boolean isAnalysisResultMissing(ExternalAnalysisResults analysisValues) {
		// Null and empty results are both treated as missing.
		return analysisValues == null || analysisValues.isEmpty();
	}

	/** Returns whether the given uniform path is conceptually a code file. */
	private static boolean isCodePath(String uniformPath) {
		// A path is code unless it is a process, architecture or test artifact path.
		return !ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				&& !ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)
				&& !TestArtifactUtils.isTestArtifact(uniformPath)
				;
	}

	private void extractTestExecution(String uniformPath, ExternalAnalysisResultTestExecution analysisResult) {
		// The string path is converted to a UniformPath because this buffer is keyed by path
		// objects.
		newTestExecutions.add(UniformPathCompatibilityUtil.convert(uniformPath), analysisResult.getData());
	}

	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult)
			throws StorageException {
		// Sources and schema are loaded once, changed in memory for each entry, and written back
		// at the end.
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		// Every stored file gets a default value for each new metric, so metrics with no upload
		// for a file still have a value.
		List<String> allFiles = basicTokenElementIndex.getAllKeys();

		for (MetricSchemaChangeEntry entry : analysisResult.getData()) {
			// A metric ID that already has an index metric source is skipped; since new sources
			// are added to the same list, a repeated ID later in the same change is skipped too.
			if (sources.stream()
					.anyMatch(source -> source instanceof IndexMetricSource && ((IndexMetricSource) source)
							.getMetricPartition().equals(entry.getMetricId()))) {
				LOGGER.warn("The metric " + entry.getMetricId() + " is already present in the project. Skipping.");
				continue;
			}

			IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
			sources.add(newMetricSource);
			schema.addEntry(entry.getMetricDirectoryEntry());

			// The schema + the default values for the metrics in all files have to be uploaded to make them usable.
			PairList<String, Serializable> newValues = new PairList<>();
			// For example three stored files give three pairs, each with the default value of the
			// metric's value type.
			Serializable defaultValue = entry.getMetricDirectoryEntry().getValueType().getDefaultValue();
			for (String file : allFiles) {
				newValues.add(file, defaultValue);
			}
			// Default values go to the metrics index under the new metric's partition, which is
			// its metric ID.
			metricsIndex.setValues(newValues, newMetricSource.getMetricPartition());
		}
		// Written even when every entry was skipped, in which case the loaded schema and sources
		// are written back unchanged.
		metricSchemaIndex.setSchema(schema);
		metricSchemaIndex.setMetricSources(sources);
	}

	private void extractProcessAnalysisResult(String uniformPath, ExternalAnalysisResultProcessStepInfo analysisResult) {
		ExternalProcessStepInfo processInfo = analysisResult.getData();
		// A missing process info is logged and the path gets none of the four process values.
		if (processInfo == null) {
			LOGGER.warn("Missing process info for " + uniformPath);
			return;
		}

		/* individual process store results */
		String description = processInfo.getDescription();
		// A null description becomes empty text; otherwise line breaks are normalized to a
		// newline.
		if (description == null) {
			description = "";
		} else {
			description = StringUtils.replaceLineBreaks(description, "\n");
		}
		// The description is stored as a plain-text element under the process artifact path.
		newProcessArtifacts.add(uniformPath, TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
				description));

		// Counts are widened to double to fit the double-valued process metrics buffer.
		newProcessCounts.add(uniformPath, (double) processInfo.getCountOrDefault());
		newProcessExecutionTimes.add(uniformPath, processInfo.getTime());
		Assessment assessment = processInfo.getAssessment();
		// A missing assessment is replaced by an empty one so the path has a value in every
		// process metric partition.
		if (assessment == null) {
			assessment = new Assessment();
		}
		newProcessAssessments.add(uniformPath, assessment);
	}

	private void extractTestDetails(String uniformPath, ExternalAnalysisResultTestDetails analysisResult) {
		testDetailInfos.add(uniformPath, analysisResult.getData());
	}

	/**
	 * Parses and buffers the results of analysis contained in the given file analysis values.
	 *
	 * @param partition
	 *            The partition identifying the external tool that uploaded the given values.
	 * @param element
	 *            The result's file information.
	 * @param analysisValues
	 *            The analysis result values.
	 */
	private void extractFileAnalysisResult(String partition, BasicTokenElementInfo element,
			ExternalAnalysisResults analysisValues) throws StorageException {
		// Results are buffered under the element's uniform path, and fixFinding moves finding
		// locations to it.
		String uniformPath = element.getUniformPath();

		List<ExternalAnalysisResultFindings> findingsResults = analysisValues
				.getByType(ExternalAnalysisResultFindings.class);
		// Findings are filtered against the element's deletion filters and text length before they
		// are stored.
		List<IndexFinding> filteredFindings = getFilteredFindings(element, findingsResults);

		boolean reviewFindingCommit = isReviewFindingCommit(partition);

		/* individual analysis store results */
		if (filteredFindings.isEmpty() && !reviewFindingCommit) {
			deletedFindings.add(uniformPath);
		} else {
			if (reviewFindingCommit) {
				// Review uploads merge with what is already stored, so the findings written for
				// the path include earlier ones.
				filteredFindings = extractReviewFindings(partition, uniformPath, findingsResults, filteredFindings);
			}
			// A copy is passed because fixFinding changes the list's findings in place and the
			// buffer holds ArrayLists.
			newFindings.add(uniformPath, fixFinding(uniformPath, new ArrayList<>(filteredFindings)));
		}

		extractCoverageFromFileResult(element, analysisValues);

		List<ExternalAnalysisResultDependencyInfo> dependencyInfoResults = analysisValues.getByType(
				ExternalAnalysisResultDependencyInfo.class);
		// No dependency result marks the path's dependency infos for removal in
		// deleteRemovedEntries.
		if (dependencyInfoResults.isEmpty()) {
			deletedDependencyInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultDependencyInfo dependencyInfoResult : dependencyInfoResults) {
			// Several dependency results for one path each add their own pair.
			newDependencyInfos.add(uniformPath, dependencyInfoResult.getData());
		}

		List<ExternalAnalysisResultMetrics> metricsResults = analysisValues.getByType(ExternalAnalysisResultMetrics.class);
		for (ExternalAnalysisResultMetrics metricsResult : metricsResults) {
			extractMetrics(uniformPath, metricsResult.getData());
		}

		// Compile commands are only added; a path without commands gets no removal.
		analysisValues.getByType(ExternalAnalysisResultCompileCommand.class)
				.forEach(compileCommand -> compilationCommands.add(uniformPath, compileCommand.getData()));

	}

	private void extractCoverageFromFileResult(BasicTokenElementInfo element, ExternalAnalysisResults analysisValues) {
		String uniformPath = element.getUniformPath();
		List<ExternalAnalysisResultLineCoverage> lineCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultLineCoverage.class);
		// Same pattern as dependencies: no line coverage result marks the path for removal,
		// otherwise each result is adjusted and buffered.
		if (lineCoverageResults.isEmpty()) {
			deletedLineCoverageInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultLineCoverage lineCoverageResult : lineCoverageResults) {
			newLineCoverageInfos.add(uniformPath, fixCoverage(lineCoverageResult.getData(), element));
		}

		List<ExternalAnalysisResultProbeCoverage> probeCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultProbeCoverage.class);
		// No probe coverage result marks the path for probe coverage removal.
		if (probeCoverageResults.isEmpty()) {
			deletedProbeCoverageInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultProbeCoverage probeCoverageResult : probeCoverageResults) {
			// Probe coverage is buffered without timestamp or line adjustment.
			newProbeCoverageInfos.add(uniformPath, probeCoverageResult.getData());
		}
	}

	/** Get the findings from the results and filter out deleted ones. */
	private static List<IndexFinding> getFilteredFindings(BasicTokenElementInfo element,
			List<ExternalAnalysisResultFindings> findingsResults) {
		// Filters each findings result separately, then flattens them all into one list.
		return findingsResults.stream().map(ExternalAnalysisResultFindings::getData)
				.map(findings -> FindingsDeletionFilterUtils.filterFindings(findings, element.getFilterDeletions(),
						element.getText().length())).flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * Merges the new findings with the existing findings of this path, to avoid overriding them. Existing findings that
	 * match one of the deleted findings are dropped.
	 */
	private List<IndexFinding> extractReviewFindings(String partition, String uniformPath,
			List<ExternalAnalysisResultFindings> findingsResults, List<IndexFinding> filteredFindings)
			throws StorageException {

		// This local list holds the findings the upload marks as deleted and is separate from the
		// deletedFindings field.
		List<IndexFinding> deletedFindings = findingsResults.stream()
				.map(ExternalAnalysisResultFindings::getDeletedFindings).flatMap(Collection::stream)
				.collect(Collectors.toList());

		// Reads the findings already stored for the path in this partition's external findings
		// partition; none gives an empty list.
		ArrayList<IndexFinding> existingFindings = findingsIndex
				.getFindings(makeExternalFindingsPartition(partition), uniformPath);
		if (existingFindings == null) {
			existingFindings = new ArrayList<>();
		}

		// Existing findings are dropped when a deleted finding has the same location string.
		existingFindings.removeIf(finding -> containsEqualFinding(deletedFindings, finding));

		// The union of the remaining existing findings and the newly uploaded filtered ones.
		filteredFindings = CollectionUtils.unionList(existingFindings, filteredFindings);
		return filteredFindings;
	}

	private static boolean containsEqualFinding(List<IndexFinding> findings, IndexFinding finding) {
		return findings.stream().anyMatch(f -> areFindingsEquals(f, finding));
	}

	/**
	 * Adjusts the finding's file path (if necessary), sets the analysis timestamp and adds the Code Inspector rule ID.
	 * CAUTION: this modifies the findings in place!
	 *
	 * @return The adjusted list of findings.
	 */
	private ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			// Findings whose location names another path are rewritten to the element's path,
			// keeping their kind of location.
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			// Changing timestamps in place is not nice, but this object is first created from
			// deserialization of the external data, so there are no references to it yet, so this
			// is not too bad.
			finding.setAnalysisTimestamp(getSchedulingCommit().getTimestamp());

			// Runs last so the type ID check uses the finding as uploaded.
			addCodeInspectorRuleId(finding);
		}

		return findings;
	}

	/**
	 * Sets the scheduling commit timestamp and adjusts the line coverage info to the valid lines of the element. Note
	 * that this modifies the object passed in.
	 */
	private LineCoverageInfo fixCoverage(LineCoverageInfo coverageInfo, BasicTokenElementInfo element) {
		// Stamped before adjustment, so the adjusted info carries the scheduling commit time;
		// adjustment uses the valid lines of the element's text, and the message names the path
		// and date.
		coverageInfo.setTimestamp(getSchedulingCommit().getTimestamp());
		return TestCoverageUtils.adjustCoverageInfo(coverageInfo, new SimpleValidLinesFilter(element.getText()),
				"Adjusting coverage info for " + element.getUniformPath() + " from " + DateUtils
						.formatTimestampToDateYYYYMMDD(getSchedulingCommit().getTimestamp()));
	}

	/** Set scheduling commit timestamp for multi file range coverage. */
	private MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo) {
		// Only the timestamp is set; no line adjustment is done for range coverage.
		coverageInfo.setTimestamp(getSchedulingCommit().getTimestamp());
		return coverageInfo;
	}

	/**
	 * Adds the "Rule ID" property if {@link IndexFinding#getTypeId()} starts with {@link #CODE_INSPECTOR_TYPE_ID_PREFIX},
	 * but "Rule ID" is not already contained in {@link IndexFinding#getProperties()}.
	 */
	private static void addCodeInspectorRuleId(IndexFinding finding) {
		// Findings whose type ID lacks the prefix are left unchanged.
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}
		// A "Rule ID" already given in the upload is kept.
		if (finding.getProperties().containsKey("Rule ID")) {
			return;
		}
		// The rule ID is whatever follows the prefix in the type ID.
		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty("Rule ID", ruleId);
	}

	/**
	 * Returns a new {@link ElementLocation} with the given {@link ElementLocation} converted to the given uniform path.
	 */
	private static ElementLocation fixFindingLocation(ElementLocation location, String adjustedUniformPath) {
		// Text region locations keep their raw offsets and lines and only swap the path.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			return new TextRegionLocation(location.getLocation(), adjustedUniformPath,
					textRegionLocation.getRawStartOffset(), textRegionLocation.getRawEndOffset(),
					textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine());
		} else if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(), adjustedUniformPath);
		} else {
			// Any other location type is rebuilt as a plain ElementLocation with the same location
			// string, which drops any extra data a subclass held.
			return new ElementLocation(location.getLocation(), adjustedUniformPath);
		}
	}

	private void extractMetrics(String uniformPath, PairList<String, Serializable> metricsByPartition) {
		// Spreads a path's metrics over the per-metric buffers; for example path A with ("loc",
		// 10) and ("cc", 3) adds (A, 10) under "loc" and (A, 3) under "cc".
		for (int i = 0; i < metricsByPartition.size(); i++) {
			String partition = metricsByPartition.getFirst(i);
			PairList<String, Serializable> partitionEntries = newUniformPathsWithMetricsByPartition
					.computeIfAbsent(partition, x -> new PairList<>());
			partitionEntries.add(uniformPath, metricsByPartition.getSecond(i));
		}
	}

	/**
	 * Stores all extracted artifacts into the persistence layer.
	 */
	private void storeBufferedExtractedResults(String partition) throws StorageException {
		/* store the extracted findings */
		if (!newFindings.isEmpty()) {
			// Each write runs only when its buffer holds values, so partitions without a result
			// type leave the matching index untouched.
			storeBufferedExtractedFindings(partition);
		}

		/* store the extracted line coverage */
		if (!newLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.setCoverageInfos(partition, newLineCoverageInfos);
		}

		if (!newProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.setCoverageInfos(partition, newProbeCoverageInfos);
		}

		if (!testDetailInfos.isEmpty()) {
			// Details are stored under the scheduling commit, not under the partition.
			testIndex.setTestDetails(getSchedulingCommit(), testDetailInfos);
		}

		/* store the metrics */
		for (Map.Entry<String, PairList<String, Serializable>> metricAndPartitionEntry : newUniformPathsWithMetricsByPartition
				.entrySet()) {
			// One write per metric partition; an empty map writes nothing.
			metricsIndex.setValues(metricAndPartitionEntry.getValue(), metricAndPartitionEntry.getKey());
		}

		/* store the non-code contents */
		if (!newProcessArtifacts.isEmpty()) {
			// Process artifacts go through the element updater, which also writes their element
			// history entries.
			new TokenElementIndexesUpdater(processArtifactIndex, elementHistoryIndex)
				.calculateAndStoreAddedOrChangedHistory(getSchedulingCommit(), newProcessArtifacts);
		}

		/* store the process metrics */
		if (!newProcessCounts.isEmpty()) {
			// Counts, times and assessments are written to the "count", "time" and "assessment"
			// partitions of the process metrics index.
			processMetricsIndex.setValues(newProcessCounts, "count");
		}
		if (!newProcessExecutionTimes.isEmpty()) {
			processMetricsIndex.setValues(newProcessExecutionTimes, "time");
		}
		if (!newProcessAssessments.isEmpty()) {
			processMetricsIndex.setValues(newProcessAssessments, "assessment");
		}

		if (!newTestExecutions.isEmpty()) {
			// Needs the partition to look up previous executions and to record execution paths.
			calculateAndStoreNewTestExecutions(partition);
		}

		if (!compilationCommands.isEmpty()) {
			// Compile commands are stored without a partition.
			compileCommandIndex.putCommands(compilationCommands);
		}

		if (!newDependencyInfos.isEmpty()) {
			externalDependencyIndex.setDependencyInfos(partition, newDependencyInfos);
		}
		// Called for every partition, whether or not any range coverage was appended.
		testwiseCoverageIntegrator.persist();
	}

	private void storeBufferedExtractedFindings(String partition) throws StorageException {
		// Findings live under the external findings partition name derived from the upload
		// partition.
		String findingsPartition = makeExternalFindingsPartition(partition);
		// Returns how many findings of each type were dropped against the findings schema.
		CounterSet<String> droppedFindingTypes = findingsIndex.setFindings(findingsPartition, newFindings,
				findingsSchemaIndex.getFindingsSchema());

		if (!droppedFindingTypes.isEmpty()) {
			for (String findingType : droppedFindingTypes.getKeys()) {
				// For example three dropped findings of type T yield "Dropped 3 findings of type
				// 'T'" followed by the reason, added to the status messages and logged.
				String warningMessage = "Dropped " + droppedFindingTypes.getValue(findingType) + " findings of type '"
						+ findingType + "' as the corresponding check is unknown or disabled in the analysis profile";
				uploadStatusMessages.add(warningMessage);
				LOGGER.warn(warningMessage);
			}
		}
	}

	private void calculateAndStoreNewTestExecutions(String partition) throws StorageException {
		// Test paths come from the test executions themselves, not from the keys of the file they
		// were uploaded in; both lists stay aligned by index.
		List<UniformPath> testUniformPaths = CollectionUtils.map(newTestExecutions.extractSecondList(),
				TestExecution::toUniformPath);
		// The result lines up with testUniformPaths by index; a test without an earlier execution
		// in this partition yields null.
		List<TestExecutionWithPartition> previousTestExecutions = testExecutionIndex
				.getTestExecutionsForUniformPaths(partition, testUniformPaths);
		Collection<PartitionAndPath> testExecutionPaths = new ArrayList<>();
		PairList<UniformPath, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();
		for (int i = 0; i < testUniformPaths.size(); i++) {
			List<CommitDescriptor> previousCommits = Collections.emptyList();
			// When an earlier execution exists, its commit becomes the single previous commit of
			// the new execution; otherwise the list is empty.
			if (previousTestExecutions.get(i) != null) {
				previousCommits = Collections.singletonList(previousTestExecutions.get(i).getCommit());
			}
			TestExecution testExecution = newTestExecutions.getSecond(i);
			// Each execution is tied to this partition and the scheduling commit.
			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(testExecution, partition,
					getSchedulingCommit(), previousCommits);
			// Keyed by the uploaded file's path, while the recorded execution path uses the test's
			// own path.
			testExecutionsWithPartition.add(newTestExecutions.getFirst(i), executionWithPartition);

			testExecutionPaths.add(new PartitionAndPath(partition, testUniformPaths.get(i).toString()));
		}
		// Execution paths are written before the executions themselves.
		testExecutionPathIndex.setTestExecutionPaths(testExecutionPaths);
		testExecutionIndex.setTestExecutionsForUniformPaths(testExecutionsWithPartition);
	}

	private void generateAndStoreElementHistoryEntries(Set<String> addedOrChangedFiles) throws StorageException {

		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();

		// Every path gets an EXTERNAL_ANALYSIS_UPLOAD entry for the scheduling commit; deleted
		// paths get no entry here.
		for (String string : addedOrChangedFiles) {
			historyEntries.add(string, new ElementHistoryEntry(ERepositoryChangeType.EXTERNAL_ANALYSIS_UPLOAD,
					getSchedulingCommit()));
		}

		elementHistoryIndex.setValues(historyEntries);
	}

	/** Delete the entries that were removed in this commit from the persistence layer */
	private void deleteRemovedEntries(List<String> removedEntryUniformPaths, String partition) throws StorageException {

		List<String> deletedProcessInfos = new ArrayList<>();
		List<String> deletedTestArtifacts = new ArrayList<>();

		// all other removals in the index, i.e. metrics, are handled automatically upon setting of the newly extracted
		// values.
		for (String deleted : removedEntryUniformPaths) {
			// Process artifacts are checked first, then test artifacts; every other path,
			// architecture paths included, is treated as a code path.
			if (ExternalProcessStepInfo.isProcessArtifactPath(deleted)) {
				deletedProcessInfos.add(deleted);
				continue;
			}
			if (TestArtifactUtils.isTestArtifact(deleted)) {
				deletedTestArtifacts.add(deleted);
				continue;
			}
			// Adds to sets that may already hold paths marked during extraction, so both kinds of
			// removal happen together.
			deletedFindings.add(deleted);
			deletedLineCoverageInfos.add(deleted);
			deletedProbeCoverageInfos.add(deleted);
			deletedDependencyInfos.add(deleted);
		}

		// findings of review finding commits are not removed here, to preserve former findings.
		if (!deletedFindings.isEmpty() && !isReviewFindingCommit(partition)) {
			String findingsPartition = makeExternalFindingsPartition(partition);
			// Copied into a list for removeFindings from the external findings partition.
			findingsIndex.removeFindings(findingsPartition, new ArrayList<>(deletedFindings));
		}

		if (!deletedDependencyInfos.isEmpty()) {
			// Removes dependency infos for deleted paths and for code paths that had no dependency
			// result.
			externalDependencyIndex.removeDependencyInfos(partition, deletedDependencyInfos);
		}

		/* delete the non-code contents */
		if (!deletedProcessInfos.isEmpty()) {
			// Process deletions clear all three process metric partitions and write DELETE history
			// entries.
			deleteRemovedProcessInfos(deletedProcessInfos);
		}

		if (!deletedTestArtifacts.isEmpty()) {
			// Test deletions go to the execution indexes, the integrator and the test details.
			deleteRemovedTests(partition, deletedTestArtifacts);
		}

		// Line and probe coverage are removed for paths collected during extraction and for removed
		// paths.
		removeDeletedCoverageInfos(partition);
	}

	/**
	 * Covers paths marked during extraction as well as deleted paths.
	 */
	private void removeDeletedCoverageInfos(String partition) throws StorageException {
		if (!deletedLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.removeCoverageInfos(partition, new ArrayList<>(deletedLineCoverageInfos));
		}

		if (!deletedProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.removeCoverageInfos(partition, new ArrayList<>(deletedProbeCoverageInfos));
		}
	}

	private void deleteRemovedProcessInfos(List<String> deletedProcessInfos) throws StorageException {
		// Removes the text element and all three process metric values for each path.
		processArtifactIndex.removeValues(deletedProcessInfos);
		processMetricsIndex.removeEntries(deletedProcessInfos, "count", "time", "assessment");

		for (String uniformPath : deletedProcessInfos) {
			// Each removed process artifact gets a DELETE history entry for the scheduling commit.
			elementHistoryIndex.setValue(uniformPath,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE, getSchedulingCommit()));
		}
	}

	private void deleteRemovedTests(String partition, List<String> deletedTests) throws StorageException {
		// Removes this partition's executions of the deleted tests.
		testExecutionIndex.removeTestExecutions(partition, deletedTests);

		List<PartitionAndTest> testPartitionAndUniformPaths = CollectionUtils.map(deletedTests, test -> new PartitionAndTest(partition, test));
		List<PartitionAndPath> testExecutionPaths = CollectionUtils.map(deletedTests, test -> new PartitionAndPath(partition, test));
		testExecutionPathIndex.removeTestExecutionPaths(testExecutionPaths);
		// The integrator removes testwise coverage of the tests for this partition at the
		// scheduling commit.
		testwiseCoverageIntegrator.deleteTests(getSchedulingCommit(), testPartitionAndUniformPaths);

		// Runs after removeTestExecutionPaths, so the check already reflects this partition's
		// removals before any details are removed.
		List<String> testsToDelete = testExecutionPathIndex.getNonExistingTests(deletedTests);
		testIndex.removeTestDetails(testsToDelete);
	}

	private void clearResultBuffers() {
		// Clears the per-partition buffers; types, uploadStatusMessages and
		// containsTestwiseCoverage are kept, and the range coverage buffer is emptied per chunk
		// elsewhere.
		newFindings.clear();
		deletedFindings.clear();
		newLineCoverageInfos.clear();
		deletedLineCoverageInfos.clear();
		newProbeCoverageInfos.clear();
		deletedProbeCoverageInfos.clear();
		testDetailInfos.clear();
		newDependencyInfos.clear();
		deletedDependencyInfos.clear();
		newProcessArtifacts.clear();
		newProcessCounts.clear();
		newProcessExecutionTimes.clear();
		newProcessAssessments.clear();
		newTestExecutions.clear();
		compilationCommands.clear();
		newUniformPathsWithMetricsByPartition.clear();
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		// Gives the base class the branching layer of the results index.
		return externalAnalysisResultBranchingLayer;
	}

	@Override
	protected ExternalAnalysisResultIndex createExternalUploadIndex(IStore store) {
		// Called by the base class to open a results index on a given store.
		return new ExternalAnalysisResultIndex(store);
	}
	
	@Override
	protected ExternalAnalysisResultIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// Narrows the base class result, which is created by createExternalUploadIndex above.
		return (ExternalAnalysisResultIndex) super.getExternalUploadIndex(node);
	}

	/**
	 * Converts a partition name to the one used for external findings.
	 */
	public static String makeExternalFindingsPartition(String partition) {
		// For example partition "tool" becomes "external:tool".
		return EXTERNAL_FINDINGS_PARTITION_PREFIX + partition;
	}

	private static boolean areFindingsEquals(DetachedFinding finding1, DetachedFinding finding2) {
		// Findings count as equal when their location strings match; type and message are not
		// compared.
		return finding1.getLocationString().equals(finding2.getLocationString());
	}

}
