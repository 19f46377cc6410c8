package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes null pointer findings on a variable that the condition of the statement gets as {@code out} argument: the
 * condition is usually the result of a Try method that tells whether the value was set.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * if (cache.TryGetValue(key, out var entry) &amp;&amp; entry.IsValid) {
 * </pre></code>
 */
public class OutParameterInConditionFalsePositiveFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Only statements whose condition is set qualify. The out test is the same one used by the
		// dead store filter, with the same two-token window.
		return statement.getCondition() != null
				&& CsValueAssignedToVariableWithOutParameterDeadStoreFilter.isOutArgument(statement.getTokens(), variable);
	}
}
