package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * This Step finds all methods which appear in supported files and calculates the respective MethodTaintGraph to store
 * it in the {@link MethodTaintGraphIndex}.
 *
 */
public class MethodTaintGraphGenerationAnalysisRunner extends AnalysisStepBase {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Partition under which this step stores its findings; deleted files drop theirs here and each
	 * run replaces the partition's contents.
	 */
	public static final String FINDINGS_PARTITION = "FailedMethodTaintGraphGenerationFindings";
	public static final String FINDINGS_GROUP = "Taint Graph Generation";
	/**
	 * Findings collected per uniform path during one execute call; createFinding adds to the list
	 * for a path, creating it on first use.
	 */
	Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();
	public static final String TAINT_ANALYSIS_OPTIONS_PARAMETER = "taint-analysis-options";
	@IndexAccess(indexName = "method-taint-graph-barrier", value = EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphBarrierIndex barrierIndex;
	@IndexAccess(indexName = "method-taint-graphs", value = EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphIndex methodTaintGraphIndex;
	@IndexAccess(indexName = "findings", value = EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;
	@IndexAccess(indexName = "findings-schema", value = EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;
	@StepParameter(value = TAINT_ANALYSIS_OPTIONS_PARAMETER, optional = true)
	private final Set<String> options = new HashSet<>();
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@Override
	public void execute() throws StorageException {
		try {
			// Deleted files are removed from both the graph index and the findings partition
			// before the changed files are analyzed.
			methodTaintGraphIndex.removeForUniformPaths(contentDelta.getDeletedKeysAsStrings());
			findingsIndex.removeFindings(FINDINGS_PARTITION, contentDelta.getDeletedKeysAsStrings());

			CFGConstructor cfgConstructor = new CFGConstructor(new DataflowConfigurationParameters());

			List<TokenElementInfo> updatedValues = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

			Map<String, CfgConstructorResult> cfgConstructorResults = null;
			// CFGs are built for all changed files in one call, so the result map is keyed by
			// uniform path and may have no entry for a file.
			cfgConstructorResults = cfgConstructor.compute(updatedValues);

			for (TokenElementInfo element : updatedValues) {
				analyzeElement(element, cfgConstructorResults.get(element.getUniformPath()));
			}

			// Runs after every changed element is analyzed, so the barrier index is modified only
			// once all graphs for this commit are written.
			barrierIndex.modifyIndex(getSchedulingCommit());
			findingsIndex.setFindings(FINDINGS_PARTITION, new PairList<>(findings), findingsSchemaIndex.getFindingsSchema());
		} catch (SolmeRioException e) {
			// A SolmeRioException is only logged, so the barrier and findings updates after the loop
			// are skipped for this run.
			LOGGER.error(e.toString(), e);
		}
	}

	/**
	 * Builds taint graphs for every CFG of one element and writes them to the index only when
	 * their data flow differs from the stored graphs.
	 */
	private void analyzeElement(TokenElementInfo element, CfgConstructorResult cfgConstructorResult) throws StorageException {
		// Elements in languages without dataflow heuristics are skipped and keep whatever graphs
		// are already indexed.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}
		// Static per-method debug state is cleared so that iteration counts from an earlier
		// element do not carry over.
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();
		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			LOGGER.debug("Creating TaintGraphs for element " + element.getUniformPath());
		}
		//avoid nonexistent cfg results
		if (cfgConstructorResult == null || cfgConstructorResult.getGraphs() == null) {
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.warn("Did not find any control flow graphs on element " + element.getUniformPath() + ". Ignoring this element completely.");
			}
			// An element without CFG results keeps its stored graphs, because setMethodTaintGraphs
			// is not called.
			return;
		}

		List<ControlFlowGraph> cfgs = cfgConstructorResult.getGraphs();

		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			LOGGER.debug("Got " + cfgs.size() + " CFGs for element " + element.getUniformPath());
		}
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());

		//avoid calculating TaintGraphs with same data multiple times
		Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache = new HashMap<>();
		List<MethodTaintGraph> createdGraphs = new ArrayList<>();
		for (ControlFlowGraph cfg : cfgs) {
			analyzeControlFlowGraph(element, cfg, cfgConstructorResult, offsetTransformer, rawLineOffsetConverter, cfgResultCache)
					.ifPresent(createdGraphs::add);
		}
		// Skipping the write when only locations differ avoids needless update messages for
		// unchanged data flow.
		if (!allSameDataflow(methodTaintGraphIndex.getMethodTaintGraphs(element.getUniformPath()), createdGraphs)) {
			methodTaintGraphIndex.setMethodTaintGraphs(element.getUniformPath(), createdGraphs);
		}
	}

	/**
	 * Determines whether two lists of MethodTaintGraphs have the same data flow. Since the MethodTaintGraph also creates
	 * references based on location, two different runs of the taint graph generation could create two graphs with
	 * different locations but the same data flow, which would lead to a lot of unnecessary update messages.
	 *
	 * @param graphs1 The first graphs to compare.
	 * @param graphs2 The second graphs to compare
	 */
	private static boolean allSameDataflow(Map<String, MethodTaintGraph> graphs1, List<MethodTaintGraph> graphs2) {
		// Differing counts mean a method was added or removed, so the lists cannot match.
		if (graphs2.size() != graphs1.size()) {
			return false;
		}
		for (MethodTaintGraph graph : graphs2) {
			// Graphs are matched by method identifier; a method with no stored counterpart counts
			// as a change.
			MethodTaintGraph otherGraph = graphs1.get(graph.getMethodIdentifier());
			if (otherGraph == null || !otherGraph.containsSameDataflowAs(graph)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the taint graph of one method; an empty result means it was skipped as too complex or
	 * failed.
	 */
	private Optional<MethodTaintGraph> analyzeControlFlowGraph(TokenElementInfo element, ControlFlowGraph cfg,
															   CfgConstructorResult cfgConstructorResult, StringOffsetTransformer offsetTransformer,
															   LineOffsetConverter rawLineOffsetConverter, Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase,
			Set<TaintGraphReferenceBase>>> cfgResultCache) {
		// Computed before the try block so that logging an OutOfMemoryError or StackOverflowError
		// needs no further string building.
		final String memoryErrorMessage = "Taint propagation analysis failed badly in element " + element.getUniformPath() + ", method " + cfg.getMethodName();
		try {
			Optional<String> message = CfgComplexityFilter.getMessageIfTooComplex(cfg);
			if (message.isPresent()) {
				LOGGER.warn("ignoring CFG for " + cfg.getMethodName() + " since it is too complex. " + message.get());
				// Overly complex CFGs are reported as findings rather than analyzed.
				this.createFinding(element, cfg, message.get(), offsetTransformer, rawLineOffsetConverter);
				return Optional.empty();
			}
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.debug("Creating MethodTaintGraph for method " + cfg.getMethodName());
			}
			MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(
					getSchedulingCommit().getTimestamp(),
					EnumUtils.valuesOf(ETaintAnalysisOptions.class, options),
					cfgConstructorResult.getGraphs(),
					cfgResultCache
			);
			analysis.analyze(element, cfg, null, cfgConstructorResult.getEntities(), rawLineOffsetConverter);
			// An aborted analysis still yields a finding, and whatever graph was produced is
			// returned.
			analysis.analysisAbortMessage.ifPresent(abortMessage -> this.createFinding(element, cfg, abortMessage, offsetTransformer, rawLineOffsetConverter));
			return analysis.getResultingTaintGraph();
		} catch (Exception e) {
			LOGGER.error("Taint propagation analysis failed badly in element " + element.getUniformPath() + ", method " + cfg.getMethodName(), e);
			return Optional.empty();
		} catch (OutOfMemoryError | StackOverflowError e) {
			LOGGER.error(memoryErrorMessage, e);
			// Memory and stack errors are logged and then rethrown, since the step cannot continue
			// after them.
			throw e;
		}
	}

	private void createFinding(TokenElementInfo element, ControlFlowGraph cfg, String message, StringOffsetTransformer offsetTransformer,
							   LineOffsetConverter rawLineOffsetConverter) {
		ElementLocation location;
		// Synthetic or token-less roots have no text region, so the finding falls back to a
		// location covering the whole element.
		if (cfg.getRoot().isSynthetic() || cfg.getRoot().getTokens().isEmpty()) {
			location = new ElementLocation(element.getUniformPath());
		} else {
			location = TaintAnalysisUtils.createLocationForTokens(cfg.getRoot().getTokens(), element, offsetTransformer, rawLineOffsetConverter);
		}

		IndexFinding finding = new IndexFinding(FINDINGS_GROUP, "Dataflow", message, location);
		this.findings.putIfAbsent(element.getUniformPath(), new ArrayList<>());
		this.findings.get(element.getUniformPath()).add(finding);
	}
}
