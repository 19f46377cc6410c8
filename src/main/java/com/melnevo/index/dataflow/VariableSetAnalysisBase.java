package com.melnevo.index.dataflow;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;

/**
 * Base class of dataflow analyses whose facts are sets of variable names, joined by union. Their result holds, per
 * node, the set flowing into the node in the analysis' direction (before the node for a forward analysis, after it
 * for a backward one).
 */
public abstract class VariableSetAnalysisBase
		extends DataflowAnalysisBase<Set<String>, Set<String>, DataflowAnalysisResult<ControlFlowNode, Set<String>>> {

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg) {
		return new ControlFlowDataFlowGraph(cfg);
	}

	@Override
	protected boolean isFeasible(Set<String> data) {
		// Null marks infeasible data; any non-null set, even an empty one, is feasible.
		return data != null;
	}

	@Override
	protected boolean addToOutState(Set<String> newData, Set<String> out, ControlFlowNode node) {
		// Set.addAll returns true only if out grew, so the result tells whether the out state
		// changed; null data never changes it.
		return newData != null && out.addAll(newData);
	}

	@Override
	protected Set<String> getDefaultState(ControlFlowNode node) {
		// A fresh set per call, so that nodes never share one mutable state.
		return new HashSet<>();
	}

	@Override
	protected Set<String> getStartingInput(ControlFlowGraph cfg) {
		return new HashSet<>();
	}

	@Override
	protected Set<String> join(List<Set<String>> states, ControlFlowNode node) {
		// Union of all incoming states; no states give an empty set.
		Set<String> joined = new HashSet<>();
		states.forEach(joined::addAll);
		return joined;
	}

	@Override
	protected DataflowAnalysisResult<ControlFlowNode, Set<String>> getResult(ControlFlowGraph graph,
			Map<ControlFlowNode, Set<String>> outStates) {
		// The out states are ignored: the result holds the in states, as the class comment
		// describes.
		return new DataflowAnalysisResult<>(graph, computeInStates());
	}
}
