/*
 * Runs one kind of dataflow analysis over the control flow graphs of each given element and
 * collects all findings into one map. analyzeElement skips elements whose language
 * DataFlowHeuristicFactory does not support or that have no graphs, builds one line offset
 * converter and one filter list per element, and then creates a fresh analysis for each graph.
 * config and analysisType must be set before process is called.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Runs all configured dataflow analysis */
public class DataflowAnalysisRunner {

	/** Logger instance */
	private static final Logger LOGGER = LogManager.getLogger();

	/** General configuration. */
	public DataflowConfigurationParameters config;

	public EDataflowAnalysis analysisType;

	/**
	 * Keyed by element uniform path; elements missing here are skipped with a warning.
	 */
	private final Map<String, CfgConstructorResult> cfgConstructorResults;

	/**
	 * Accumulates across process calls and is returned itself, not as a copy.
	 */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	public DataflowAnalysisRunner(Map<String, CfgConstructorResult> cfgConstructorResults) {
		this.cfgConstructorResults = cfgConstructorResults;
	}

	/** Analyzes all given elements and returns the collected findings. */
	public ListMap<String, IndexFinding> process(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}

		return findings;
	}

	/** Analyzes a single element. */
	private void analyzeElement(TokenElementInfo element) {
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		CfgConstructorResult cfgConstructorResult = cfgConstructorResults.get(element.getUniformPath());
		// A result whose graph list is null is treated like a missing one.
		if (cfgConstructorResult == null || cfgConstructorResult.getGraphs() == null) {
			LOGGER.warn("Did not find any control flow graphs on element " + element.getUniformPath()
					+ ". Ignoring this element completely.");
			return;
		}

		// LineOffsetConverter to map line ranges to character ranges
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());

		// The filters are built once and shared by every graph of this element.
		List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory.createFilters(analysisType,
				element.getLanguage(), config);

		for (ControlFlowGraph controlFlowGraph : cfgConstructorResult.getGraphs()) {
			try {
				// A new instance per graph, since DataflowAnalysisBase keeps per-run state such as
				// outStates and element in fields.
				IDataflowAnalysis analysis = analysisType.createAnalysis();

				ListMap<String, IndexFinding> findings = analysis.analyze(element, controlFlowGraph, filters,
						cfgConstructorResult.getEntities(), rawLineOffsetConverter);

				// The local findings shadows the field, so "this." is needed here.
				this.findings.addAll(findings);
			} catch (SolmeRioException | RuntimeException e) {
				LOGGER.error("Data flow analysis " + analysisType + " failed badly in element "
						+ element.getUniformPath() + ", method " + controlFlowGraph.getMethodName(), e);
			}
		}
	}
}
