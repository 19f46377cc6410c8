package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.ReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * Finds dead stores with a backward liveness analysis: a variable is live after a node if some path from there reads
 * it before writing it. A write (assignment or declaration, including a parameter) of a variable that is not live
 * after the node is reported.
 */
public class DeadStoreAnalysis extends VariableSetAnalysisBase {

	/** The group of the findings, as the dataflow analysis configuration names it. */
	private static final String FINDING_GROUP = "Unused variable or parameter";

	@Override
	protected EDirection getDirection() {
		return EDirection.BACKWARD;
	}

	/** Returns the variables live before the node, given those live after it. */
	@Override
	protected Set<String> transform(ControlFlowNode cfgNode, Set<String> liveAfter) {
		// Works on a copy, so the given set is left unchanged.
		Set<String> liveBefore = new HashSet<>(liveAfter);
		ReadWriteInfo readWriteInfo = cfgNode.getReadWriteInfo();
		// A node without read/write info passes liveness through unchanged.
		if (readWriteInfo == null) {
			return liveBefore;
		}
		// Writes are removed before reads are added, so `x = x + 1` keeps x live. For example,
		// live-after {} becomes {x}, because the read comes first.
		for (VariableWrite write : readWriteInfo.getAllWrites()) {
			liveBefore.remove(write.getChangedVariable());
		}
		liveBefore.addAll(readWriteInfo.getReads());
		return liveBefore;
	}

	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<ControlFlowNode, Set<String>>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new VariableFindingsCreatorBase(filters, FINDING_GROUP) {

			@Override
			protected Set<String> getFindingVariables(ControlFlowNode node, Set<String> liveAfter) {
				// Keeps write order for stable findings. A variable written twice in the node is
				// reported once.
				Set<String> deadStores = new LinkedHashSet<>();
				if (node.getReadWriteInfo() != null) {
					for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
						if (!liveAfter.contains(write.getChangedVariable())) {
							deadStores.add(write.getChangedVariable());
						}
					}
				}
				return deadStores;
			}

			@Override
			protected String createMessage(String variable, ControlFlowNode node, ControlFlowGraph graph) {
				// Writes at the root node are reported as parameters.
				if (node.equals(graph.getRoot())) {
					return "The parameter `" + variable + "` is never used.";
				}
				if (isDeclaredWithoutValue(node, variable)) {
					return "The variable `" + variable + "` is declared but its value is never used.";
				}
				return "The value assigned to `" + variable + "` is never used.";
			}
		};
	}

	/**
	 * Expects read/write info; getFindingVariables only names variables of nodes that have it.
	 */
	private static boolean isDeclaredWithoutValue(ControlFlowNode node, String variable) {
		return node.getReadWriteInfo().getAllWrites().stream().anyMatch(write -> write.isDeclaration()
				&& write.getValueTokens().isEmpty() && write.getChangedVariable().equals(variable));
	}
}
