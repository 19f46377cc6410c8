package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on a value assigned to a variable in a {@code using} declaration or statement: the value
 * is used when it is disposed of at the end of the scope.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * using var connection = OpenConnection();
 * </pre></code>
 */
public class CsValueAssignedToVariableDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// The empty check guards get(0). The variable must be written in this statement, so
		// findings on other variables of the using statement are not removed.
		return !statement.getTokens().isEmpty() && statement.getTokens().get(0).getText().equals("using")
				&& !DataflowFilterUtils.getWrites(statement, variable).isEmpty();
	}
}
