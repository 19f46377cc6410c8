package com.melnevo.index.dataflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The {@link IDataFlowGraph} of a control flow graph as it is: its root as entry, its exit and its edges. */
public class ControlFlowDataFlowGraph implements IDataFlowGraph {

	/** The control flow graph. */
	private final ControlFlowGraph graph;

	/** The predecessors of the nodes reachable from the root. */
	private final Map<ControlFlowNode, List<ControlFlowNode>> predecessors = new HashMap<>();

	/** Constructor. */
	public ControlFlowDataFlowGraph(ControlFlowGraph graph) {
		this.graph = graph;
		// Only edges out of the nodes listDepthFirst returns are recorded. Predecessor order
		// follows that listing.
		for (ControlFlowNode node : graph.listDepthFirst()) {
			for (ControlFlowNode successor : node.getSuccessors()) {
				predecessors.computeIfAbsent(successor, key -> new ArrayList<>()).add(node);
			}
		}
	}

	@Override
	public ControlFlowNode getEntry() {
		return graph.getRoot();
	}

	@Override
	public ControlFlowNode getExit() {
		return graph.getExit();
	}

	@Override
	public UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node) {
		// Each call wraps the node's own successor list.
		return new UnmodifiableList<>(node.getSuccessors());
	}

	@Override
	public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
		// A node with no recorded predecessor, such as the entry, gets an empty list rather than
		// null.
		return new UnmodifiableList<>(predecessors.getOrDefault(node, Collections.emptyList()));
	}
}
