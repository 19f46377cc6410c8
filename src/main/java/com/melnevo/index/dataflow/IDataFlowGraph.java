package com.melnevo.index.dataflow;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The graph a dataflow analysis walks: entry, exit and the edges in both directions. */
public interface IDataFlowGraph {

	/** Returns the entry node. */
	ControlFlowNode getEntry();

	/** Returns the exit node. */
	ControlFlowNode getExit();

	/** Returns the successors of the node. */
	UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node);

	/** Returns the predecessors of the node. */
	UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node);
}
