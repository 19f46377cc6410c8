package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes null pointer findings on a variable that the condition of the statement assigns: the condition tests the
 * freshly assigned value.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * while ((line = reader.readLine()) != null &amp;&amp; !line.isEmpty()) {
 * </pre></code>
 */
public class AssignmentInConditionFalsePositiveFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Both must hold: the node has a condition and writes the variable. The write may be
		// anywhere in the node's read/write info, not only in the condition.
		return statement.getCondition() != null && !DataflowFilterUtils.getWrites(statement, variable).isEmpty();
	}
}
