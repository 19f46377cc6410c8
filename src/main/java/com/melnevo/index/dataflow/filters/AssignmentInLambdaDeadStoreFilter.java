package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on variables assigned in a lambda: a variable that a lambda of the statement assigns,
 * or, in the graph of a lambda, a variable the graph does not declare (it belongs to the enclosing method, which may
 * read it later).
 */
public class AssignmentInLambdaDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// A write of the variable in any node of any lambda of the statement filters the finding,
		// whether declared there or not.
		for (ControlFlowGraph lambda : statement.getLambdas()) {
			for (ControlFlowNode node : lambda.listDepthFirst()) {
				if (!DataflowFilterUtils.getWrites(node, variable).isEmpty()) {
					return true;
				}
			}
		}
		// Otherwise, the statement itself must write the variable and no node of this graph may
		// declare it.
		return !DataflowFilterUtils.getWrites(statement, variable).isEmpty()
				&& !isDeclared(variable, controlFlowGraph);
	}

	private static boolean isDeclared(String variable, ControlFlowGraph graph) {
		// A declaration anywhere in the graph counts, before or after the statement.
		for (ControlFlowNode node : graph.listDepthFirst()) {
			for (VariableWrite write : DataflowFilterUtils.getWrites(node, variable)) {
				if (write.isDeclaration()) {
					return true;
				}
			}
		}
		return false;
	}
}
