package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes unused parameter findings of event handlers, whose signature (sender and event arguments) is given by the
 * event. An event handler is recognized by a parameter whose type ends with "EventArgs".
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * private void OnClick(object sender, EventArgs e) {
 * </pre></code>
 */
public class CsEventHandlerDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Any token of the root node ending with "EventArgs" qualifies, e.g. MouseEventArgs. Then
		// every parameter of the method is filtered, including sender.
		return DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph) && controlFlowGraph.getRoot()
				.getTokens().stream().anyMatch(token -> token.getText().endsWith("EventArgs"));
	}
}
