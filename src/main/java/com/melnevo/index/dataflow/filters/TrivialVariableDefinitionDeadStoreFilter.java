package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on definitions of local variables without a value if the variable is used elsewhere in
 * the method: the definition stores nothing. A variable that is never used again is still reported.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * int result;	// Only defined here...
 * result = compute();	// ...and assigned here.
 * </pre></code>
 */
public class TrivialVariableDefinitionDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Parameters are written at the root; their findings are never filtered here.
		if (DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)) {
			return false;
		}
		for (VariableWrite write : DataflowFilterUtils.getWrites(statement, variable)) {
			// The first declaration without value decides the result, whatever later writes hold.
			if (write.isDeclaration() && write.getValueTokens().isEmpty()) {
				return isUsedElsewhere(variable, statement, controlFlowGraph);
			}
		}
		return false;
	}

	private static boolean isUsedElsewhere(String variable, ControlFlowNode statement, ControlFlowGraph graph) {
		for (ControlFlowNode node : graph.listDepthFirst()) {
			// Any identifier with the name in another node counts, read or write, including a
			// same-named variable of another scope.
			if (!node.equals(statement) && !DataflowFilterUtils.indicesOfVariable(node.getTokens(), variable).isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
