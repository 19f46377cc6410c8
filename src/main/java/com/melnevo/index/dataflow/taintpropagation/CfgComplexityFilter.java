package com.melnevo.index.dataflow.taintpropagation;

import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;

/** Recognizes control flow graphs too complex for the taint graph generation. */
public class CfgComplexityFilter {

	/** The most nodes a graph may have. */
	private static final int MAX_NODES = 2000;

	/** The most edges a graph may have. */
	private static final int MAX_EDGES = 4000;

	private CfgComplexityFilter() {
		// static helpers only
	}

	/** Returns why the graph is too complex to analyze, or empty if it is not. */
	public static Optional<String> getMessageIfTooComplex(ControlFlowGraph graph) {
		int nodes = 0;
		int edges = 0;
		// Each edge is counted once, at its source, by summing successor counts over the
		// depth-first node list.
		for (ControlFlowNode node : graph.listDepthFirst()) {
			nodes++;
			edges += node.getSuccessors().size();
		}
		// The node limit is checked first, so a graph with 2001 nodes and 5000 edges reports only
		// its nodes.
		if (nodes > MAX_NODES) {
			return Optional.of("The method has " + nodes + " control flow nodes (at most " + MAX_NODES + ").");
		}
		if (edges > MAX_EDGES) {
			return Optional.of("The method has " + edges + " control flow edges (at most " + MAX_EDGES + ").");
		}
		return Optional.empty();
	}
}
